/*
 * A stand-in for Play Billing's ProductDetailsResponseListener: receives the products found by
 * BillingClient.queryProductDetailsAsync.
 */
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult details);
}
