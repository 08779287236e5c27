/*
 * Parses one product-details JSON string from billing into fields and keeps the raw text for
 * toString. The caller supplies the item type separately. Missing keys become empty strings
 * through optString, while text that isn't a JSON object makes the constructor throw
 * JSONException.
 */
package com.pelteto.gifmaker.gifcreator.billing.iab;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String itemType,
            productId,
            type,
            price,
            title,
            description,
            json;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        this.json = jsonSkuDetails;
        JSONObject o = new JSONObject(json);
        this.productId = o.optString("productId");
        this.type = o.optString("type");
        this.price = o.optString("price");
        this.title = o.optString("title");
        this.description = o.optString("description");
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
