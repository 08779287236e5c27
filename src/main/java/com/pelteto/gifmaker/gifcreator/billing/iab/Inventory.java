/*
 * Holds billing query results in two maps keyed by product ID: product details and owned
 * purchases. The package-private add methods fill them, so a second entry with the same product ID
 * replaces the first. getPurchase returns null for an unknown ID, and getProductIdsByType lists
 * the owned products whose item type matches.
 */
package com.pelteto.gifmaker.gifcreator.billing.iab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    Map<String, SkuDetails> skuDetails ;
    Map<String, Purchase> purchases ;

    Inventory() {
        skuDetails = new HashMap<>();
        purchases = new HashMap<>();
    }

    public Purchase getPurchase(String productId) {
        return purchases.get(productId);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getProductId(), purchase);
    }

    void addSkuDetails(SkuDetails skuDetail) {
        skuDetails.put(skuDetail.getProductId(), skuDetail);
    }

    List<String> getProductIdsByType(String _type) {
        List<String> result = new ArrayList<>();
        for (Purchase p : purchases.values()) {
            if (p.getItemType().equals(_type)) {
                result.add(p.getProductId());
            }
        }
        return result;
    }
}
