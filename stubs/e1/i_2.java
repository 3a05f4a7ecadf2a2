/*
 * Stand-in for the store's billing library, which no registry here serves. Only the members the
 * app calls, under the names it calls them. See BillingClient.
 */
package e1;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

/** Listens for purchase updates. */
public interface i_2 {
    void a(BillingResult billingResult, List<Purchase> purchases);
}
