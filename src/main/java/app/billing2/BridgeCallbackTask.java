/*
 * A Runnable that passes the stored allowed flag to the ThemeUpdater, but only when the bridge's
 * current page URL passes UrlPolicy.isAllowedUrl. Otherwise it does nothing.
 */
package app.billing2;

import net.pelrobex.app.PelroBexBridge;

public final class BridgeCallbackTask implements Runnable {
    public final boolean allowed;
    public final PelroBexBridge bridge;
    public final ThemeUpdater listener;

    public BridgeCallbackTask(PelroBexBridge pelroBexBridge, ThemeUpdater themeUpdater, boolean allowed) {
        this.bridge = pelroBexBridge;
        this.listener = themeUpdater;
        this.allowed = allowed;
    }

    @Override
    public final void run() {
        // The URL is read when the task runs, not when it was created, so any navigation in
        // between decides the outcome.
        if (UrlPolicy.isAllowedUrl((String) this.bridge.frameUrlProvider.invoke())) {
            this.listener.invoke(this.allowed);
        }
    }
}
