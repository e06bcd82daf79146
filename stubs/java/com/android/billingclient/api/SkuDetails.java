/* Stand-in for Play Billing's SkuDetails (not served by any registry here): a product on sale, read from the JSON a test's BillingClient.addProduct wrote. */
package com.android.billingclient.api;

import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject json;

    /**
     * Play Billing's constructor is public and throws JSONException, while this one is
     * package-private.
     */
    SkuDetails(String originalJson) { json = BillingClient.json(originalJson); }

    public String getSku() { return json.optString("productId"); }

    public long getPriceAmountMicros() { return json.optLong("price_amount_micros"); }

    public String getPriceCurrencyCode() { return json.optString("price_currency_code"); }
}
