/*
 * Stand-in for the store's billing library, which no registry here serves. Only the members the
 * app calls, under the names it calls them. See BillingClient.
 */
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {

    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        /** Sets the products to buy. */
        public Builder b(List<ProductDetailsParams> productDetailsParamsList) {
            // Drops the list, so the params built carry no products, unlike the library's, which
            // keep them.
            return this;
        }

        public BillingFlowParams a() {
            return new BillingFlowParams();
        }
    }

    public static class ProductDetailsParams {

        public static Builder a() {
            return new Builder();
        }

        public static class Builder {
            /** Sets the product. */
            public Builder b(ProductDetails productDetails) {
                return this;
            }

            public ProductDetailsParams a() {
                return new ProductDetailsParams();
            }
        }
    }
}
