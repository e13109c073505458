/*
 * Runs one small BillingManager or MainActivity action, chosen by type, each time it is invoked.
 */
package app.billing2;

import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;

import net.pelrobex.app.MainActivity;

import callback.Callable;
import lang.Result;

public final class BillingActionTask implements Callable {

    public final int type;
    public final Object owner;

    public BillingActionTask(int i, Object obj) {
        this.type = i;
        this.owner = obj;
    }

    @Override
    public final Object invoke() {
        switch (this.type) {
            // Sets mDestroyed before clearing pending work and cached products, then ends the
            // client connection if it is ready and ignores any exception from that.
            case 0:
                BillingManager billingManager = (BillingManager) this.owner;
                billingManager.mDestroyed = true;
                BillingClient billingClient = billingManager.mBillingClient;
                billingManager.mPending.clear();
                billingManager.mProducts.clear();
                try {
                    if (billingClient.isReady()) {
                        billingClient.endConnection();
                    }
                } catch (Exception unused) {
                }
                return Result.INSTANCE;
            case 1:
                BillingManager billingManager2 = (BillingManager) this.owner;
                // Purchases are queried only while the manager is not destroyed and its client is
                // ready.
                if (!billingManager2.mDestroyed && billingManager2.mBillingClient.isReady()) {
                    billingManager2.queryPurchases(false);
                }
                return Result.INSTANCE;
            case 2:
                BillingManager billingManager3 = (BillingManager) this.owner;
                // Defers a BillingRefresh until the client is ready.
                billingManager3.executeWhenReady(new BillingRefresh(billingManager3));
                break;
            // Clears the manager's refreshing flag.
            case 3:
                ((BillingManager) this.owner).mRefreshing = false;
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
        return Result.INSTANCE;
    }
}
