/**
 * Stand-in for the in-app billing helper's SkuDetails: a product's store listing (price,
 * description). The billing stand-in holds no listings, so none is ever built.
 */
package com.evnetro.billing;

public class SkuDetails {

    private String price;
    private String description;

    public String getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }
}
