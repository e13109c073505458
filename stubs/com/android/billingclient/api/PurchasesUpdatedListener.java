/*
 * A stand-in for Play Billing's PurchasesUpdatedListener: receives the outcome of a purchase flow
 * started with BillingClient.launchBillingFlow.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
