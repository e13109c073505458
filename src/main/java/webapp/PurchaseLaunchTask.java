/*
 * Posted by PelroBexBridge.launchPlayBilling: on the main thread it runs a kind 1 ScriptDispatch,
 * which waits for the billing client and then buys the product, querying its details first when
 * they are not cached.
 */
package webapp;

import app.billing2.BillingManager;
import app.billing2.ScriptDispatch;

import net.pelrobex.app.PelroBexBridge;

public final class PurchaseLaunchTask implements Runnable {
    public final PelroBexBridge bridge;
    public final BillingManager manager;
    public final String productId;
    public final String productType;
    public final String offerToken;

    public PurchaseLaunchTask(PelroBexBridge bridge, BillingManager manager, String productId, String productType, String offerToken) {
        this.bridge = bridge;
        this.manager = manager;
        this.productId = productId;
        this.productType = productType;
        this.offerToken = offerToken;
    }

    @Override
    public final void run() {
        new ScriptDispatch(manager, productId, productType, offerToken).invoke();
    }
}
