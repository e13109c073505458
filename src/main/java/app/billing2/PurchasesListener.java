/*
 * Receives a purchases query result and passes each chosen purchase to the wrapper's
 * handlePurchase with the original flag and product type. Results whose response code is not OK
 * are ignored.
 */
package app.billing2;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;

public final class PurchasesListener implements PurchasesResponseListener {
    public final boolean includeAcknowledged;
    public final BillingManager owner;
    public final String productType;

    public PurchasesListener(boolean includeAcknowledged, BillingManager owner, String productType) {
        this.includeAcknowledged = includeAcknowledged;
        this.owner = owner;
        this.productType = productType;
    }

    @Override
    public final void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // When includeAcknowledged is false only unacknowledged purchases pass through; when
            // it is true every purchase does.
            for (Purchase purchase : list) {
                if (!purchase.isAcknowledged() || includeAcknowledged) {
                    owner.handlePurchase(purchase, includeAcknowledged, productType);
                }
            }
        }
    }
}
