/*
 * Watches for a network becoming usable and hands the event to the UI thread as ActivityRunnable action 3.
 */
package app.billing2;

import android.net.ConnectivityManager;
import android.net.Network;

import net.pelrobex.app.MainActivity;

public final class NetworkMonitor extends ConnectivityManager.NetworkCallback {
    public final MainActivity activity;

    public NetworkMonitor(MainActivity activity) { this.activity = activity; }

    @Override
    public final void onAvailable(Network network) {
        // Connectivity callbacks arrive off the main thread, so view work must be posted to it.
        activity.runOnUiThread(new ActivityRunnable(activity, 3));
    }
}
