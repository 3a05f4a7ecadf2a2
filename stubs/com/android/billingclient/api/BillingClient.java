/*
 * Stand-in for the store's billing library, which no registry here serves. Only the members the
 * app calls, under the names it calls them. See BillingClient.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import e1.a_2;
import e1.b_2;
import e1.d_2;
import e1.e_2;
import e1.f_2;
import e1.g_2;
import e1.h_2;
import e1.i_2;
import e1.j_2;

/**
 * Connects at once (code 0), gives details for the product ids asked, owns no purchase and
 * answers every purchase flow as cancelled (code 1): nothing is ever paid. Only a test's own call
 * to setOwnedPurchases gives it owned purchases. Results come on the main looper, as the store's
 * do.
 */
public class BillingClient {

    private static List<Purchase> ownedPurchases = new ArrayList<>();

    private final i_2 purchasesUpdatedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    private BillingClient(i_2 purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /** For tests only. */
    public static void setOwnedPurchases(List<Purchase> purchases) {
        ownedPurchases = new ArrayList<>(purchases);
    }

    public static Builder f(Context context) {
        return new Builder();
    }

    /** Starts the connection. */
    public void i(d_2 listener) {
        ready = true;
        handler.post(() -> listener.a(new BillingResult(0)));
    }

    /** Ends the connection. */
    public void c() {
        ready = false;
    }

    /** Is the connection ready. */
    public boolean d() {
        return ready;
    }

    /** Queries the owned purchases. */
    public void h(j_2 params, h_2 listener) {
        List<Purchase> purchases = new ArrayList<>(ownedPurchases);
        handler.post(() -> listener.a(new BillingResult(0), purchases));
    }

    /** Queries product details. */
    public void g(QueryProductDetailsParams params, g_2 listener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            // Details are made for any product id asked, unlike the store's library, which returns
            // only products the store knows.
            details.add(new ProductDetails(product.productId));
        }
        handler.post(() -> listener.a(new BillingResult(0), details));
    }

    /** Launches a purchase flow, which the user cancels. */
    public BillingResult e(Activity activity, BillingFlowParams params) {
        // Every flow ends as cancelled without any purchase screen, unlike the store's library,
        // which shows the purchase screen and reports the user's choice.
        BillingResult cancelled = new BillingResult(1);
        handler.post(() -> purchasesUpdatedListener.a(cancelled, null));
        return cancelled;
    }

    /** Acknowledges a purchase. */
    public void a(a_2 params, b_2 listener) {
        handler.post(() -> listener.a(new BillingResult(0)));
    }

    /** Consumes a purchase. */
    public void b(e_2 params, f_2 listener) {
        handler.post(() -> listener.a(new BillingResult(0), params.purchaseToken));
    }

    public static class Builder {
        private i_2 listener;

        /** Sets the listener of purchase updates. */
        public Builder c(i_2 listener) {
            this.listener = listener;
            return this;
        }

        /** Enables pending purchases. */
        public Builder b() {
            return this;
        }

        public BillingClient a() {
            return new BillingClient(listener);
        }
    }
}
