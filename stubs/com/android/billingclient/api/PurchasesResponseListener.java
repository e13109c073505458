/*
 * A stand-in for Play Billing's PurchasesResponseListener: receives the owned purchases found by
 * BillingClient.queryPurchasesAsync.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
}
