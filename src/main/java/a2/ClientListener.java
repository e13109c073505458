/*
 * Billing client listener whose role is chosen by kind. Kind 4 serves a BillingManager owner: a
 * finished setup runs a ConnectionNotifier with the result on the main thread, and a dropped
 * service clears the manager's connecting flag so the next whenReady connects again. Other kinds
 * only hold their owner (the uploader keeps its JsonConfig here) and get no billing calls.
 */
package a2;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

import app.billing2.BillingManager;
import app.billing2.ConnectionNotifier;

public final class ClientListener implements BillingClientStateListener {
    public final int kind;
    public final Object owner;

    public ClientListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onBillingSetupFinished(BillingResult result) {
        BillingManager manager = (BillingManager) owner;
        manager.runOnMainThread(new ConnectionNotifier(manager, result));
    }

    @Override
    public final void onBillingServiceDisconnected() {
        ((BillingManager) owner).connecting = false;
    }
}
