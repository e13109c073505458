/*
 * Posted by PelroBexBridge.queryProducts: on the main thread it runs a BillingTask with action 0,
 * which queries the details of the one product id once the billing client is ready.
 */
package webapp;

import java.util.Collections;

import app.billing2.BillingManager;
import app.billing2.BillingTask;

import net.pelrobex.app.PelroBexBridge;

public final class ProductQueryTask implements Runnable {
    public final PelroBexBridge bridge;
    public final BillingManager manager;
    public final String productType;
    public final String productId;

    public ProductQueryTask(PelroBexBridge bridge, BillingManager manager, String productType, String productId) {
        this.bridge = bridge;
        this.manager = manager;
        this.productType = productType;
        this.productId = productId;
    }

    @Override
    public final void run() {
        new BillingTask(manager, Collections.singletonList(productId), productType, 0).invoke();
    }
}
