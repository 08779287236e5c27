package com.pelteto.gifmaker.gifcreator.billing.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned in-app item, read from the purchase JSON the billing service reports.
 */
public class Purchase {
    private final String itemType;
    private final String productId;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        this.itemType = itemType;
        this.productId = new JSONObject(jsonPurchaseInfo).optString("productId");
    }

    public String getItemType() {
        return itemType;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * The SKU is the product id.
     */
    public String getSku() {
        return productId;
    }
}
