/**
 * Stand-in for the in-app billing helper's Inventory: the purchases owned, by SKU. The
 * billing stand-in knows no product details.
 */
package com.evnetro.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    final Map<String, Purchase> purchaseMap = new HashMap<>();

    Inventory() {
    }

    public SkuDetails getSkuDetails(String sku) {
        return null;
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchaseMap.containsKey(sku);
    }

    void addPurchase(Purchase p) {
        purchaseMap.put(p.getSku(), p);
    }

    void erasePurchase(String sku) {
        purchaseMap.remove(sku);
    }

    Inventory copy() {
        Inventory inventory = new Inventory();
        inventory.purchaseMap.putAll(purchaseMap);
        return inventory;
    }
}
