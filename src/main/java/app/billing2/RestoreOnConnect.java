/*
 * Callback for BillingManager.whenReady that restores owned purchases with emitting off once
 * connected; a false result does nothing, and Unit is returned either way.
 */
package app.billing2;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class RestoreOnConnect implements Function1<Object, Object> {

    public final BillingManager billing;

    public RestoreOnConnect(BillingManager billing) {
        this.billing = billing;
    }

    @Override
    public final Object invoke(Object ok) {
        if ((Boolean) ok) {
            billing.restorePurchases(false);
        }

        return Unit.INSTANCE;
    }
}
