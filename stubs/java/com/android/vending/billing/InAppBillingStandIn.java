// Stand-in for the store's in-app billing service (the host behind BillingHelper). It owns
// nothing and sells nothing: getBuyIntent answers "billing unavailable". Only a test's own call of
// markOwned makes it report a SKU as purchased; consuming removes it again. A test binds it for
// the intent BillingHelper uses (com.android.vending.billing.InAppBillingService.BIND, package
// com.android.vending) through Robolectric's ShadowApplication.
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class InAppBillingStandIn extends IInAppBillingService.Stub {
    private final Set<String> owned = new LinkedHashSet<>();

    public synchronized void markOwned(String sku) {
        owned.add(sku);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        for (String sku : owned) {
            try {
                data.add(new JSONObject().put("packageName", packageName).put("productId", sku)
                        .put("purchaseState", 0).put("purchaseToken", "token." + sku).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", "inapp".equals(type) ? 0 : 3);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 3);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return purchaseToken.startsWith("token.") && owned.remove(purchaseToken.substring("token.".length())) ? 0 : 8;
    }
}
