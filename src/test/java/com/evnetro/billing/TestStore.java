package com.evnetro.billing;

import org.json.JSONObject;

/** Tests alone put purchases into the billing stand-in's store (its package-private fields). */
public final class TestStore {

    /** The next flow for the SKU is paid with it. */
    public static void pay(String type, String sku, String token) throws Exception {
        synchronized (IabHelper.owned) {
            IabHelper.payments.put(sku, purchase(type, sku, token, 0));
        }
    }

    /** The store already owns it. */
    public static void own(String type, String sku, String token, int state) throws Exception {
        synchronized (IabHelper.owned) {
            IabHelper.owned.addPurchase(purchase(type, sku, token, state));
        }
    }

    public static void reset() {
        synchronized (IabHelper.owned) {
            IabHelper.owned.purchaseMap.clear();
            IabHelper.payments.clear();
        }
    }

    private static Purchase purchase(String type, String sku, String token, int state) throws Exception {
        return new Purchase(type, new JSONObject().put("productId", sku).put("token", token)
                .put("purchaseState", state).toString(), "");
    }
}
