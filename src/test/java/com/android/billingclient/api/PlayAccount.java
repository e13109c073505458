/*
 * Test helper beside the billing stand-in: makes its account own a purchase (as if paid), empties
 * it, and tells which product and offer token the last purchase flow of a client was launched with.
 */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlayAccount {
    /** state 1 is PURCHASED, 2 PENDING; the returned record is the one the stand-in keeps. */
    public static Purchase own(String productId, int state, boolean acknowledged) throws Exception {
        Purchase purchase = new Purchase(new JSONObject().put("orderId", "GPA.1").put("packageName", "net.pelrobex.app")
                .put("productIds", new JSONArray().put(productId)).put("purchaseState", state)
                .put("purchaseToken", "token-" + productId).put("acknowledged", acknowledged).toString(), "sig");
        BillingClient.owned.add(purchase);
        return purchase;
    }

    public static void clear() {
        BillingClient.owned.clear();
    }

    public static String launched(BillingClient client) {
        BillingFlowParams.ProductDetailsParams params = client.lastFlow.productDetailsParamsList.get(0);
        return params.productDetails.getProductId() + " " + params.offerToken;
    }
}
