/* Stand-in for Play Billing's PurchaseHistoryRecord (not served by any registry here): the latest purchase of a product, read from its JSON receipt. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class PurchaseHistoryRecord {
    private final ArrayList<String> productIds;

    /**
     * This keeps only product ids, while Play's record also gives the token, time and JSON.
     */
    PurchaseHistoryRecord(String originalJson) { productIds = Purchase.productIds(BillingClient.json(originalJson)); }

    public ArrayList<String> getSkus() { return productIds; }

    public List<String> getProducts() { return productIds; }
}
