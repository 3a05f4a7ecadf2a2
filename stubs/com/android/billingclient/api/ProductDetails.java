/*
 * Stand-in for the store's billing library, which no registry here serves. Only the members the
 * app calls, under the names it calls them. See BillingClient.
 */
package com.android.billingclient.api;

public class ProductDetails {
    private final String productId;

    /**
     * Keeps only the id; the library's parses a product JSON.
     */
    public ProductDetails(String productId) {
        this.productId = productId;
    }

    /** The product id. */
    public String b() {
        return productId;
    }
}
