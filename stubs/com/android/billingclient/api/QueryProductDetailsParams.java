/*
 * Stand-in for the store's billing library, which no registry here serves. Only the members the
 * app calls, under the names it calls them. See BillingClient.
 */
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {
    final List<Product> products;

    private QueryProductDetailsParams(List<Product> products) {
        this.products = products;
    }

    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        private List<Product> products;

        /** Sets the products. */
        public Builder b(List<Product> products) {
            this.products = products;
            return this;
        }

        public QueryProductDetailsParams a() {
            return new QueryProductDetailsParams(products);
        }
    }

    public static class Product {
        final String productId;

        private Product(String productId) {
            this.productId = productId;
        }

        public static Builder a() {
            return new Builder();
        }

        public static class Builder {
            private String productId;

            /** Sets the product id. */
            public Builder b(String productId) {
                this.productId = productId;
                return this;
            }

            /** Sets the product type. */
            public Builder c(String productType) {
                // The type is dropped; the library's product keeps it.
                return this;
            }

            public Product a() {
                // No check here: a null id or list still builds, where the library throws.
                return new Product(productId);
            }
        }
    }
}
