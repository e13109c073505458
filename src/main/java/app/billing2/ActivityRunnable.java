/*
 * Runs one activity update chosen by kind. Kind 0 hides the loading overlay, 1 marks content
 * ready, 2 runs the activity's deferred check, and any other kind leaves the offline screen and
 * reloads the page. The view fields it touches must already be set when it runs.
 */
package app.billing2;

import android.view.View;
import android.webkit.WebView;

import kotlin.jvm.internal.Intrinsics;

import net.pelrobex.app.MainActivity;

public final class ActivityRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public ActivityRunnable(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                View loadingView = this.activity.loadingOverlay;
                if (loadingView != null) {
                    // Alpha is reset to 1 after hiding, so the overlay is fully
                    // opaque the next time it is shown.
                    loadingView.setVisibility(View.GONE);
                    View loadingViewForAlpha = this.activity.loadingOverlay;
                    if (loadingViewForAlpha != null) {
                        loadingViewForAlpha.setAlpha(1.0f);
                        return;
                    } else {
                        // throwUninitializedPropertyAccessException receives the field name, and the throw null after it
                        // ensures a missing view never lets the branch fall through.
                        Intrinsics.throwUninitializedPropertyAccessException("loadingOverlay");
                        throw null;
                    }
                }
                Intrinsics.throwUninitializedPropertyAccessException("loadingOverlay");
                throw null;
            case 1:
                // Once this is true, WebCallback.shouldKeepOnScreen starts returning false.
                this.activity.contentReady = true;
                return;
            case 2:
                this.activity.runDeferredCheck();
                return;
            default:
                View offlineView = this.activity.offlineOverlay;
                if (offlineView != null) {
                    // If the offline overlay is already hidden, the task does
                    // nothing, so repeated posts trigger at most one reload.
                    if (offlineView.getVisibility() == View.VISIBLE) {
                        View offlineViewToHide = this.activity.offlineOverlay;
                        if (offlineViewToHide != null) {
                            offlineViewToHide.setVisibility(View.GONE);
                            // offlineShown is cleared along with hiding the view, so the flag
                            // and the overlay agree before the reload starts.
                            this.activity.offlineShown = false;
                            WebView webView = this.activity.webView;
                            if (webView != null) {
                                webView.reload();
                                return;
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("webView");
                                throw null;
                            }
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("offlineOverlay");
                        throw null;
                    }
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("offlineOverlay");
                throw null;
        }
    }
}
