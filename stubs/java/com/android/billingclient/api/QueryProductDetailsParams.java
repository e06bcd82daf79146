/* Stand-in for Play Billing's QueryProductDetailsParams (not served by any registry here): the products, each with its type, whose details are asked for. */
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {
    List<Product> products;

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final QueryProductDetailsParams params = new QueryProductDetailsParams();
        public Builder setProductList(List<Product> products) { params.products = products; return this; }
        public QueryProductDetailsParams build() { return params; }
    }

    public static final class Product {
        String id;
        String type;

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private final Product product = new Product();
            public Builder setProductId(String id) { product.id = id; return this; }
            public Builder setProductType(String type) { product.type = type; return this; }
            public Product build() { return product; }
        }
    }
}
