/**
 * Stand-in for the in-app billing helper's SkuDetails: a product's store listing, parsed from
 * its JSON (productId, price, description). The billing stand-in holds no listings, so only
 * test code builds one.
 */
package com.evnetro.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final String itemType;
    private final String sku;
    private final String price;
    private final String description;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        JSONObject o = new JSONObject(jsonSkuDetails);
        sku = o.getString("productId");
        price = o.optString("price");
        description = o.optString("description");
    }

    public String getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "SkuDetails(" + itemType + "):" + sku + " " + price;
    }
}
