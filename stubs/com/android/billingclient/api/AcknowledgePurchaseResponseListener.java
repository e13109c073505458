/*
 * A stand-in for Play Billing's AcknowledgePurchaseResponseListener: receives the outcome of
 * BillingClient.acknowledgePurchase.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
