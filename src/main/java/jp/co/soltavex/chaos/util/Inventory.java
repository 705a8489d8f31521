package jp.co.soltavex.chaos.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Owned purchases returned by an inventory query, by sku.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

    /**
     * Returns the owned purchase of the sku, or null when it is not owned.
     */
    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        mPurchases.put(purchase.getSku(), purchase);
    }
}
