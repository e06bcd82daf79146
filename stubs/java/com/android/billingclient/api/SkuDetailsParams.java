/* Stand-in for Play Billing's SkuDetailsParams (not served by any registry here): the sku type and skus whose details are asked for. */
package com.android.billingclient.api;

import java.util.List;

public final class SkuDetailsParams {
    String type;
    List<String> skus;

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();
        public Builder setType(String type) { params.type = type; return this; }
        public Builder setSkusList(List<String> skus) { params.skus = skus; return this; }
        /**
         * This accepts a missing type or list, while Play Billing's build() throws
         * IllegalArgumentException for either.
         */
        public SkuDetailsParams build() { return params; }
    }
}
