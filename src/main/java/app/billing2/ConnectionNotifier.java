/*
 * Applies a billing setup result to BillingManager's connection flags and releases every callback
 * queued by whenReady, passing each true only when the response code is OK.
 */
package app.billing2;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ConnectionNotifier implements Function0<Object> {

    public final BillingManager billing;
    public final BillingResult result;

    public ConnectionNotifier(
            BillingManager billing,
            BillingResult result
    ) {
        this.billing = billing;
        this.result = result;
    }

    @Override
    public final Object invoke() {
        BillingResult setupResult = result;

        // Clearing this lets the next whenReady start a fresh connection attempt.
        billing.connecting = false;

        boolean isConnected =
                setupResult.getResponseCode() == BillingClient.BillingResponseCode.OK;

        // BILLING_UNAVAILABLE (3) and FEATURE_NOT_SUPPORTED (-2) mark billing unavailable, OK
        // clears the mark, and any other code leaves it unchanged.
        if (
                setupResult.getResponseCode() == 3
                        || setupResult.getResponseCode() == -2
        ) {
            billing.billingUnavailable = true;
        } else if (isConnected) {
            billing.billingUnavailable = false;
        }

        // The list is copied and cleared before the callbacks run. A callback that calls whenReady
        // again then queues into the emptied list and is not iterated here, and the loop cannot
        // hit a ConcurrentModificationException.
        List<Function1> pendingCallbacks =
                CollectionsKt.toList(billing.pendingCallbacks);

        billing.pendingCallbacks.clear();

        for (Function1 callback : pendingCallbacks) {
            callback.invoke(
                    Boolean.valueOf(isConnected)
            );
        }

        return Unit.INSTANCE;
    }
}
