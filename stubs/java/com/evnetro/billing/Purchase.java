/**
 * Stand-in for the in-app billing helper's Purchase: one purchase as the billing service
 * describes it, parsed from its JSON (productId, purchaseState, token or purchaseToken).
 * The stand-in store checks no signatures, so the signature is not kept.
 */
package com.evnetro.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    private final String itemType;
    private final String sku;
    private final int purchaseState;
    private final String token;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        sku = o.getString("productId");
        purchaseState = o.optInt("purchaseState");
        token = o.optString("token", o.optString("purchaseToken"));
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getToken() {
        return token;
    }
}
