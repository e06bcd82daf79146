/* Stand-in for Play Billing's PriceChangeFlowParams (not served by any registry here): the subscription whose price change is confirmed. */
package com.android.billingclient.api;

public final class PriceChangeFlowParams {
    /**
     * The sku is kept but never read by this stub's BillingClient.
     */
    SkuDetails skuDetails;

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final PriceChangeFlowParams params = new PriceChangeFlowParams();
        public Builder setSkuDetails(SkuDetails skuDetails) { params.skuDetails = skuDetails; return this; }
        public PriceChangeFlowParams build() { return params; }
    }
}
