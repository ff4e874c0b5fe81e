package com.torrolix.and.keymapper.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an inventory of SKU details and purchases.
 */
public final class Inventory {
    Map<String, SkuDetails> skuMap = new HashMap<>();
    Map<String, BillingPurchase> purchaseMap = new HashMap<>();

    Inventory() {
    }

    /**
     * Returns purchase information for a given product, or null if there is no purchase.
     */
    public final BillingPurchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    /**
     * Returns a list of SKUs for a given type
     */
    final List<String> getSkusByType(String itemType) {
        // Returns an empty list when nothing matches.
        List<String> result = new ArrayList<>();

        // Only purchases are scanned, not skuMap, so a type that has details but no purchase
        // yields an empty list.
        for (BillingPurchase p : purchaseMap.values()) {
            if (p.itemType.equals(itemType)) {
                result.add(p.sku);
            }
        }

        return result;
    }
}
