/*
 * Manages BillingClient for four one-time in-app SKUs. The constructor builds the client with this
 * object passed to c() and connects at once. When the listener passed to i() gets a BillingResult
 * whose b() is 0, it asks for owned purchases and for product details. Details arrive
 * asynchronously into the productDetails map, and launchPurchase needs that map before it can
 * start a purchase flow. New purchases that reach a() are verified, then acknowledged or consumed,
 * and handed to the context through IabCallbacks. Owned purchases go the same way, wrapped in
 * OwnedPurchases.
 */
package ua.com.brinolix.meriradionanny;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import e1.d_2;
import e1.h_2;
import e1.i_2;
import e1.j_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import verification.PurchaseVerifier;

public class BillingManager implements i_2 {

    /**
     * Product IDs queried by getSkuList and matched against purchases; the text before the first
     * underscore, "sku" for all four, decides between acknowledging and consuming in a().
     */
    static String removeAdsSku = "sku_remove_ads";
    static String callMeBackSku = "sku_call_me_back";
    static String silentModeSku = "sku_silent_mode";
    static String dualSimSku = "sku_dual_sim";

    String logTag = "IABPurchases::";
    Context context;
    BillingClient billingClient;
    IabCallbacks callbacks;

    /**
     * Filled asynchronously by queryProductDetails and keyed by each detail's b() value, which
     * launchPurchase looks up by SKU string; it stays empty until the first response with result
     * 0.
     */
    HashMap<String, ProductDetails> productDetails = new HashMap<>();

    /**
     * The context must implement IabCallbacks, or the cast throws ClassCastException. Connecting
     * starts here, so the purchase and detail queries run without any further call.
     */
    public BillingManager(Context context) {
        this.context = context;
        this.callbacks = (IabCallbacks) context;
        Log.d(logTag, "IABPurchases: start creating billClient");
        billingClient = BillingClient.f(context)
                .c(this).b().a();
        startConnection();
    }

    /**
     * Delegates to PurchaseVerifier with its publicKey and the purchase's a() and e() values;
     * purchases that fail are neither acknowledged, consumed nor reported to callbacks.
     */
    private boolean isVerified(Purchase purchase) {
        return PurchaseVerifier.verifyPurchase(PurchaseVerifier.publicKey, purchase.a(), purchase.e());
    }

    /**
     * The listener's a() runs the two queries only on result 0, and its b() calls this method
     * again, so each reconnect registers a fresh listener.
     */
    private void startConnection() {
        billingClient.i(new d_2() {
            @Override
            public void a(BillingResult billingResult) {
                Log.d(logTag, "onBillingSetupFinished: " + billingResult.b());
                // Any other setup result is only logged, and nothing is retried.
                if (billingResult.b() == 0) {
                    queryPurchases();
                    queryProductDetails(getSkuList());

                }
            }

            @Override
            public void b() {
                Log.d(logTag, "onBillingServiceDisconnected: ");
                startConnection();
            }
        });
    }

    /**
     * Handles purchase lists sent to this object. Result 0 with a non-null list processes each
     * purchase, 1 is only logged, -1 reconnects, and every other code is ignored.
     */
    @Override
    public void a(BillingResult billingResult, List<Purchase> purchases) {
        Log.d(logTag, "onPurchasesUpdated");
        //If item newly purchased
        if (billingResult.b() == 0
                && purchases != null) {
            for (Purchase purchase : purchases) {
                // Only the first entry of b() is used, so a purchase listing several products is
                // routed by its first one.
                String sku = purchase.b().get(0);
                // Routing by prefix: "sku_remove_ads".split("_")[0] gives "sku", which is not
                // "con", so every SKU from getSkuList goes to acknowledgePurchase.
                String type = sku.split("_")[0];
                Log.d(logTag, "onPurchasesUpdated: type = " + type);
                if (type.equals("con")) {
                    consumePurchase(purchase);
                } else {
                    acknowledgePurchase(purchase);
                }
            }
        }
        //If user cancelled the purchase
        else if (billingResult.b() == 1) {
            Log.d(logTag, "user cancelled");
        }
        //If the service disconnected, reconnect
        else if (billingResult.b() == -1) {
            Log.d(logTag, "service disconnected");
            startConnection();
        }

    }

    /**
     * Acts only when c() is 1 and verification passes. The acknowledgement is sent asynchronously
     * and its result is only logged, while onPurchaseProcessed runs right away, before that result
     * arrives.
     */
    public void acknowledgePurchase(Purchase purchase) {
        if (purchase.c() == 1) {

            if (isVerified(purchase)) {
                e1.a_2 acknowledgePurchaseParams =
                        e1.a_2
                                .b()
                                .b(purchase.d())
                                .a();
                billingClient.a(acknowledgePurchaseParams, new e1.b_2() {
                    @Override
                    public void a(BillingResult billingResult) {
                        Log.d("purchase", "acknowledgePurchase: Purchase Acknowledged");
                    }
                });
                //callback
                if (callbacks != null) {
                    Log.d(logTag, "acknowledgePurchase: context instanceof IABCallbacks");
                    callbacks.onPurchaseProcessed(purchase);
                } else {
                    Log.d(logTag, "acknowledgePurchase: context IS NOT instanceof IABCallbacks");
                }
            }
        }
    }

    /**
     * Needs queryProductDetails to have answered at least once; until then, a call does nothing.
     */
    public void launchPurchase(String sku) {
        if (!productDetails.isEmpty()) {
            ProductDetails productDetails1 = productDetails.get(sku);
            launchBillingFlow(productDetails1);
        }
    }

    /**
     * Same steps as acknowledgePurchase but consumes the purchase, which a() chooses for SKUs
     * whose prefix is "con". Here too onPurchaseProcessed fires before the consume result returns.
     */
    public void consumePurchase(Purchase purchase) {
        if (purchase.c() == 1) {

            if (isVerified(purchase)) {
                e1.e_2 consumeParams =
                        e1.e_2
                                .b()
                                .b(purchase.d())
                                .a();
                billingClient.b(consumeParams, new e1.f_2() {
                    /**
                     * Called when consume operation completes.
                     *
                     * @param billingResult    BillingResult of the consume request.
                     * @param purchaseToken Purchase token of the consumed purchase
                     */
                    @Override
                    public void a(BillingResult billingResult, String purchaseToken) {
                        Log.d("purchase", "consumePurchase: Purchase Consumed = " + purchaseToken);
                    }
                });
                //callback
                if (callbacks != null) {
                    Log.d(logTag, "consumePurchase: context instanceof IABCallbacks");
                    callbacks.onPurchaseProcessed(purchase);
                } else {
                    Log.d(logTag, "consumePurchase: context IS NOT instanceof IABCallbacks");
                }
            }
        }
    }

    /**
     * Builds one "inapp" product entry per SKU and sends them all in one request. A result-0
     * response is merged into productDetails: keys already present are replaced and other keys are
     * kept.
     */
    public void queryProductDetails(List<String> skuList) {
        ArrayList<QueryProductDetailsParams.Product> builders = new ArrayList<>();
        for (String sku : skuList) {
            builders.add(QueryProductDetailsParams.Product.a().b(sku).c("inapp").a());
        }
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.a()
                        .b(builders).a();
        e1.g_2 productDetailsResponseListener =
                new e1.g_2() {
                    @Override
                    public void a(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        if (billingResult.b() == 0) {
                            for (ProductDetails productDetails1 : productDetailsList) {
                                productDetails.put(productDetails1.b(), productDetails1);
                            }
                        }
                    }
                };

        billingClient.g(queryProductDetailsParams, productDetailsResponseListener);
    }

    /**
     * Returns a new list in fixed order: remove ads, call me back, silent mode, dual SIM.
     */
    public List<String> getSkuList() {
        List<String> skuList = new ArrayList<>();
        skuList.add(removeAdsSku);
        skuList.add(callMeBackSku);
        skuList.add(silentModeSku);
        skuList.add(dualSimSku);
        return skuList;
    }

    /**
     * Asks for "inapp" purchases. On result 0 the whole list goes to onOwnedPurchases wrapped in
     * OwnedPurchases, which FeatureSettings.savePurchaseState turns into feature flags. Any other
     * result is not reported.
     */
    public void queryPurchases() {
        j_2 params = j_2.a()
                .b("inapp")
                .a();
        billingClient.h(params, new h_2() {
            @Override
            public void a(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.b() == 0) {
                    //callback
                    if (callbacks != null) {

                        Log.d(logTag, "context instanceof IABCallbacks");
                        callbacks.onOwnedPurchases(new OwnedPurchases(purchases));
                    } else {
                        Log.d(logTag, "context IS NOT instanceof IABCallbacks");
                    }
                }
            }
        });

    }


    /**
     * Starts the flow only when the client's d() is true and otherwise does nothing. The context
     * is cast to Activity, so it must be one.
     */
    public void launchBillingFlow(ProductDetails productDetails1) {
        if (billingClient.d()) {
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(
                    BillingFlowParams.ProductDetailsParams.a().b(productDetails1).a()
            );

            BillingFlowParams billingFlowParams = BillingFlowParams
                    .a()
                    .b(productDetailsParamsList)
                    .a();
            billingClient.e((Activity) context, billingFlowParams);
        }
    }

    /**
     * Call this last: afterwards billingClient is null, and the other methods use it without a
     * null check.
     */
    public void endConnection() {
        if (billingClient != null) {
            billingClient.c();
            billingClient = null;
        }
    }

    /**
     * Implemented by the context given to the constructor. onPurchaseProcessed gets each verified
     * new purchase, and onOwnedPurchases gets the result of queryPurchases.
     */
    public interface IabCallbacks {
        void onPurchaseProcessed(Purchase purchase);
        void onOwnedPurchases(OwnedPurchases ownedPurchases);
    }

    /**
     * Wraps an owned-purchase list for lookups by SKU.
     */
    static class OwnedPurchases {
        public OwnedPurchases(List<Purchase> purchases) {
            this.purchases = purchases;
        }
        List<Purchase> purchases;

        /**
         * True when any purchase's first b() entry equals sku and its c() is 1; an empty list
         * gives false.
         */
        public boolean isPurchased(String sku) {
            for (Purchase purchase : purchases) {
                if (purchase.b().get(0).equals(sku) && purchase.c() == 1) return true;
            }
            return false;
        }
    }
}
