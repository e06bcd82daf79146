/* Stand-in for Play Billing's Purchase (not served by any registry here): a purchase read from the JSON receipt the stand-in's BillingClient wrote; unsigned, as no Play key signs it here. */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
    private final String originalJson;
    private final JSONObject json;

    public @interface PurchaseState { int PURCHASED = 1; }

    /**
     * Play Billing's constructor is public and also takes the signature.
     */
    Purchase(String originalJson) {
        this.originalJson = originalJson;
        this.json = BillingClient.json(originalJson);
    }

    public String getOriginalJson() { return originalJson; }

    public String getSignature() { return ""; }

    public ArrayList<String> getSkus() { return productIds(json); }

    public List<String> getProducts() { return productIds(json); }

    /**
     * This returns the stored number as is, while Play Billing's Purchase maps the receipt's raw
     * state, where Play writes purchased as 0 and pending as 4.
     */
    public int getPurchaseState() { return json.optInt("purchaseState"); }

    public String getPurchaseToken() { return json.optString("purchaseToken"); }

    public boolean isAcknowledged() { return json.optBoolean("acknowledged"); }

    @Override
    public String toString() { return "Purchase. Json: " + originalJson; }

    static ArrayList<String> productIds(JSONObject json) {
        JSONArray ids = json.optJSONArray("productIds");
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) list.add(ids.optString(i));
        return list;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        public PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public BillingResult getBillingResult() { return billingResult; }

        public List<Purchase> getPurchasesList() { return purchasesList; }
    }
}
