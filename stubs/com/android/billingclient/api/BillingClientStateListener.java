/*
 * A stand-in for Play Billing's BillingClientStateListener: told by BillingClient.startConnection
 * how setup ended, and when the service connection drops.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
