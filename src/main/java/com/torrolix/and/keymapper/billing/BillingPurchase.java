package com.torrolix.and.keymapper.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it (its INAPP_PURCHASE_DATA JSON). State 0 is purchased.
 */
public final class BillingPurchase {
    String itemType;
    public String sku;
    public int purchaseState;
    String token;
    String json;

    BillingPurchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        this.itemType = itemType;
        this.json = jsonPurchaseInfo;
        JSONObject o = new JSONObject(this.json);
        this.sku = o.optString("productId");
        this.purchaseState = o.optInt("purchaseState");
        this.token = o.optString("token", o.optString("purchaseToken"));
    }

    @Override
    public final String toString() {
        return "BillingPurchase(type:" + itemType + "):" + json;
    }
}
