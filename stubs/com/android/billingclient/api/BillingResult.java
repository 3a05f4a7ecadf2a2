/*
 * Stand-in for the store's billing library, which no registry here serves. Only the members the
 * app calls, under the names it calls them. See BillingClient.
 */
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    /** The response code: 0 OK, 1 cancelled by the user, -1 disconnected. */
    public int b() {
        return responseCode;
    }
}
