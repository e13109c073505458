/*
 * Runs one small BillingManager or MainActivity action, chosen by type, each time it is invoked.
 */
package app.billing2;

import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;

import net.pelrobex.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class BillingActionTask implements Function0<Object> {

    public final int type;
    public final Object owner;

    public BillingActionTask(int type, Object owner) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        switch (this.type) {
            // Sets disposed before clearing pending work and cached products, then ends the
            // client connection if it is ready and ignores any exception from that.
            case 0:
                BillingManager billingManager = (BillingManager) this.owner;
                billingManager.disposed = true;
                BillingClient billingClient = billingManager.billingClient;
                billingManager.pendingCallbacks.clear();
                billingManager.cache.clear();
                try {
                    if (billingClient.isReady()) {
                        billingClient.endConnection();
                    }
                } catch (Exception unused) {
                }
                return Unit.INSTANCE;
            case 1:
                BillingManager restoringManager = (BillingManager) this.owner;
                // Purchases are queried only while the manager is not destroyed and its client is
                // ready.
                if (!restoringManager.disposed && restoringManager.billingClient.isReady()) {
                    restoringManager.restorePurchases(false);
                }
                return Unit.INSTANCE;
            case 2:
                BillingManager deferringManager = (BillingManager) this.owner;
                // Defers a RestoreOnConnect until the client is ready.
                deferringManager.whenReady(new RestoreOnConnect(deferringManager));
                break;
            // Clears the manager's refreshing flag.
            case 3:
                ((BillingManager) this.owner).refreshing = false;
                break;
            default:
                // Any other type treats owner as MainActivity and returns its webView, or null
                // when it has none.
                WebView webView = ((MainActivity) this.owner).webView;
                if (webView == null) {
                    return null;
                }
                return webView;
        }
        return Unit.INSTANCE;
    }
}
