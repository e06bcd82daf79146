/* Stand-in for Play Billing's ProductDetails (not served by any registry here): a product on sale, read from the JSON a test's BillingClient.addProduct wrote; a one-time product has a one-time offer, a subscription its offers. */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class ProductDetails {
    private final JSONObject json;

    ProductDetails(String originalJson) { json = BillingClient.json(originalJson); }

    public String getProductId() { return json.optString("productId"); }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return BillingClient.ProductType.INAPP.equals(json.optString("type")) ? new OneTimePurchaseOfferDetails() : null;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        if (!BillingClient.ProductType.SUBS.equals(json.optString("type"))) return null;
        List<SubscriptionOfferDetails> offers = new ArrayList<>();
        JSONArray tokens = json.optJSONArray("offerTokens");
        for (int i = 0; i < tokens.length(); i++) offers.add(new SubscriptionOfferDetails(tokens.optString(i)));
        return offers;
    }

    public final class OneTimePurchaseOfferDetails {
        public long getPriceAmountMicros() { return json.optLong("price_amount_micros"); }

        public String getPriceCurrencyCode() { return json.optString("price_currency_code"); }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;

        SubscriptionOfferDetails(String offerToken) { this.offerToken = offerToken; }

        public String getOfferToken() { return offerToken; }
    }
}
