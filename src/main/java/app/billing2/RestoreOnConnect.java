/*
 * Callback for BillingManager.whenReady that restores owned purchases with emitting off once
 * connected; a false result does nothing, and UNIT is returned either way.
 */
package app.billing2;

import g1.Result;
import p1.ResultCallback;

public final class RestoreOnConnect implements ResultCallback {

    public final BillingManager billing;

    public RestoreOnConnect(BillingManager billing) {
        this.billing = billing;
    }

    @Override
    public final Object onResult(Object ok) {
        if ((Boolean) ok) {
            billing.restorePurchases(false);
        }

        return Result.UNIT;
    }
}
