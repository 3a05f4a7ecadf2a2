/*
 * Stand-in for the store's billing library, which no registry here serves. Only the members the
 * app calls, under the names it calls them. See BillingClient.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * A purchase read from its JSON: productId, purchaseState (1 purchased) and purchaseToken.
 */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    /** The JSON the signature signs. */
    public String a() {
        return originalJson;
    }

    /** The product ids. */
    public List<String> b() {
        // Reads only a single productId, not the productIds array the library also reads.
        return Collections.singletonList(json.optString("productId"));
    }

    /** The purchase state. */
    public int c() {
        // Raw stored value, unlike the library's mapping to its own states.
        return json.optInt("purchaseState");
    }

    /** The purchase token. */
    public String d() {
        return json.optString("purchaseToken");
    }

    /** The signature. */
    public String e() {
        return signature;
    }
}
