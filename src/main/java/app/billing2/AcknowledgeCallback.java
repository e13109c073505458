/*
 * Receives the outcome of acknowledgePurchase for one purchase and always emits a PURCHASED
 * payload for it, built by purchaseToJson from the product id and type captured when the request
 * was made.
 */
package app.billing2;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

public final class AcknowledgeCallback implements AcknowledgePurchaseResponseListener {

    public final BillingManager billing;
    public final Purchase purchase;
    public final String productId;
    public final String productType;

    public AcknowledgeCallback(
            BillingManager billing,
            Purchase purchase,
            String productId,
            String productType
    ) {
        this.billing = billing;
        this.purchase = purchase;
        this.productId = productId;
        this.productType = productType;
    }

    @Override
    public final void onAcknowledgePurchaseResponse(BillingResult result) {
        // Counts as acknowledged when the call returned OK or the purchase already reports
        // acknowledged; a failed acknowledgement still emits, just with the flag false.
        boolean acknowledged =
                result.getResponseCode() == BillingClient.BillingResponseCode.OK || purchase.isAcknowledged();

        billing.emitPurchase(
                BillingManager.purchaseToJson(
                        purchase,
                        productId,
                        productType,
                        acknowledged
                )
        );
    }
}
