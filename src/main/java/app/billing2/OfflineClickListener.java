/*
 * Click handler for the offline screen's two buttons, chosen by kind: 0 retries, and any other
 * kind opens network settings. A retry leaves the offline screen only when MainActivity.isNetworkAvailable
 * reports a connection; otherwise a short toast appears and the overlay stays.
 */
package app.billing2;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import kotlin.jvm.internal.Intrinsics;

import net.pelrobex.app.MainActivity;

public final class OfflineClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public OfflineClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                // On success the steps match ActivityRunnable's offline exit: hide the overlay,
                // clear offlineShown, then reload the WebView.
                if (this.activity.isNetworkAvailable()) {
                    View offlineView = this.activity.offlineOverlay;
                    if (offlineView != null) {
                        offlineView.setVisibility(View.GONE);
                        this.activity.offlineShown = false;
                        WebView webView = this.activity.webView;
                        if (webView != null) {
                            webView.reload();
                            return;
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("webView");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("offlineOverlay");
                        throw null;
                    }
                } else {
                    Toast.makeText(this.activity, "Still offline — check Wi-Fi or mobile data", Toast.LENGTH_SHORT).show();
                    return;
                }
            default:
                MainActivity hostActivity = this.activity;
                // API 29 and newer open the Internet connectivity settings panel; older versions
                // open the full Wi-Fi settings screen.
                Intent intent = Build.VERSION.SDK_INT >= 29 ? new Intent("android.settings.panel.action.INTERNET_CONNECTIVITY") : new Intent("android.settings.WIFI_SETTINGS");
                try {
                    hostActivity.startActivity(intent);
                    return;
                } catch (ActivityNotFoundException e) {
                    // If no activity handles the first action, the broader wireless settings
                    // screen is tried next. Only if that is missing too does the user get a toast
                    // asking them to open settings by hand.
                    try {
                        hostActivity.startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
                        return;
                    } catch (ActivityNotFoundException fallbackError) {
                        Toast.makeText(hostActivity, "Open Android Settings to enable network", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
        }
    }
}
