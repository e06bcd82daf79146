/* Stand-in for Play Billing's BillingFlowParams (not served by any registry here): what a purchase flow buys, for which account and profile, and which subscription it replaces. */
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    String accountId;
    String profileId;
    SkuDetails skuDetails;
    List<ProductDetailsParams> productDetailsParamsList;
    SubscriptionUpdateParams subscriptionUpdateParams;

    public static Builder newBuilder() { return new Builder(); }

    /** The product bought: the sku, or the first product of the list. */
    String productId() {
        return skuDetails != null ? skuDetails.getSku() : productDetailsParamsList.get(0).productDetails.getProductId();
    }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();
        public Builder setObfuscatedAccountId(String accountId) { params.accountId = accountId; return this; }
        public Builder setObfuscatedProfileId(String profileId) { params.profileId = profileId; return this; }
        public Builder setSkuDetails(SkuDetails skuDetails) { params.skuDetails = skuDetails; return this; }
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) { params.productDetailsParamsList = list; return this; }
        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams update) { params.subscriptionUpdateParams = update; return this; }
        /**
         * This build() checks nothing, so productId() throws when neither details were set; Play
         * Billing's builder refuses to build without product details.
         */
        public BillingFlowParams build() { return params; }
    }

    public static final class ProductDetailsParams {
        ProductDetails productDetails;
        String offerToken;

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private final ProductDetailsParams params = new ProductDetailsParams();
            public Builder setProductDetails(ProductDetails productDetails) { params.productDetails = productDetails; return this; }
            public Builder setOfferToken(String offerToken) { params.offerToken = offerToken; return this; }
            public ProductDetailsParams build() { return params; }
        }
    }

    public static final class SubscriptionUpdateParams {
        String oldPurchaseToken;
        int prorationMode;

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private final SubscriptionUpdateParams params = new SubscriptionUpdateParams();
            public Builder setOldSkuPurchaseToken(String token) { params.oldPurchaseToken = token; return this; }
            /**
             * The mode is stored but never read by this stub's BillingClient, while Play applies
             * it when the new subscription replaces the old one.
             */
            public Builder setReplaceSkusProrationMode(int mode) { params.prorationMode = mode; return this; }
            public SubscriptionUpdateParams build() { return params; }
        }
    }
}
