/*
 * Stand-in for the store's billing library, which no registry here serves. Only the members the
 * app calls, under the names it calls them. See BillingClient.
 */
package e1;

import com.android.billingclient.api.BillingResult;

/** Listens for the connection: set up (a) and lost (b). */
public interface d_2 {
    void a(BillingResult billingResult);

    void b();
}
