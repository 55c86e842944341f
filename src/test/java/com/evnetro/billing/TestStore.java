package com.evnetro.billing;

import org.json.JSONObject;

/** Tests put purchases into the billing stand-in through its package-private test hooks. */
public final class TestStore {

    /** The next flow for the SKU is paid with it. */
    public static void pay(String type, String sku, String token) throws Exception {
        IabHelper.addTestPayment(purchase(type, sku, token, 0));
    }

    /** The store already owns it. */
    public static void own(String type, String sku, String token, int state) throws Exception {
        IabHelper.addTestPurchase(purchase(type, sku, token, state));
    }

    public static void reset() {
        IabHelper.resetTestStore();
    }

    private static Purchase purchase(String type, String sku, String token, int state) throws Exception {
        return new Purchase(type, new JSONObject().put("productId", sku).put("token", token)
                .put("purchaseState", state).toString(), "");
    }
}
