/*
 * Exposes native features to page JavaScript as @JavascriptInterface methods: clipboard copy,
 * haptics, sharing, version and platform checks, theme changes, and Play Billing product queries
 * and purchases. Most methods first pass the value of frameUrlProvider.invoke() to
 * UrlPolicy.isAllowedUrl and return early when it is rejected. Billing and theme work is wrapped
 * in task objects and posted to a main-looper Handler, because WebView calls interface methods on
 * a background thread. The purchase and query aliases and overloads all lead into the
 * three-argument launchPlayBilling or into queryProducts.
 */
package net.pelrobex.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

import kotlin.ranges.RangesKt;

import kotlin.text.StringsKt;

import app.billing2.BillingManager;
import app.billing2.BridgeCallbackTask;
import app.billing2.FrameUrlReference;
import webapp.ProductQueryTask;
import webapp.PurchaseLaunchTask;
import app.billing2.ThemeUpdater;
import app.billing2.UrlPolicy;
import webapp.VibrationEffects;

public final class PelroBexBridge {
    public final MainActivity activity;
    public final BillingManager billingManager;
    public final FrameUrlReference frameUrlProvider;
    public final ThemeUpdater themeUpdater;
    /**
     * Main-looper handler, so each posted task runs on the UI thread in posting order.
     */
    public final Handler handler;

    public PelroBexBridge(MainActivity activity, BillingManager billingManager, FrameUrlReference frameUrlProvider, ThemeUpdater themeUpdater) {
        this.activity = activity;
        this.billingManager = billingManager;
        this.frameUrlProvider = frameUrlProvider;
        this.themeUpdater = themeUpdater;
        this.handler = new Handler(Looper.getMainLooper());
    }

    private boolean isAllowedFrame() {
        // The cast expects invoke() to yield a String or null.
        return UrlPolicy.isAllowedUrl((String) this.frameUrlProvider.invoke());
    }

    @JavascriptInterface
    public final void copyText(String text) {
        if (!isAllowedFrame()) {
            return;
        }

        if (text != null) {
            // Null and empty text are ignored, but whitespace-only text is still copied.
            if (text.length() != 0) {
                Context context = this.activity;
                Object systemService = context.getSystemService("clipboard");
                ClipboardManager manager;
                if (systemService instanceof ClipboardManager) {
                    manager = (ClipboardManager) systemService;
                } else {
                    manager = null;
                }

                if (manager != null) {
                    ClipboardManager clipboard = manager;
                    ClipData clip = ClipData.newPlainText("PelroBex Code", text);

                    clipboard.setPrimaryClip(clip);

                    // Toast duration 0 is LENGTH_SHORT; no toast appears when no ClipboardManager
                    // is found.
                    Toast.makeText(context, "Copied to clipboard", 0).show();
                }
            }
        }
    }

    @JavascriptInterface
    public final String getAppVersion() {
        // The same version string that MainActivity appends to the user agent.
        return "1.3.0";
    }

    @JavascriptInterface
    public final void haptic(int ms) {
        // Clamped to 10 to 250 ms, so for example 5 becomes 10 and 1000 becomes 250.
        ms = RangesKt.coerceIn(ms, 10, 250);

        // Any exception during lookup or vibration is swallowed, so a page call never throws back
        // into JavaScript.
        try {
            Vibrator vibrator = null;
            Context context = this.activity;
            // API 31 and later take the default vibrator from VibratorManager, older releases the
            // vibrator service; with no service or no hardware nothing happens.
            if (Build.VERSION.SDK_INT >= 31) {
                Object systemService = context.getSystemService("vibrator_manager");
                VibratorManager vibratorManager;
                if (systemService instanceof VibratorManager) {
                    vibratorManager = (VibratorManager) systemService;
                } else {
                    vibratorManager = null;
                }

                if (vibratorManager != null) {
                    vibrator = vibratorManager.getDefaultVibrator();
                }
            } else {
                Object systemService = context.getSystemService("vibrator");
                if (systemService instanceof Vibrator) {
                    vibrator = (Vibrator) systemService;
                }
            }

            if (vibrator != null) {
                if (vibrator.hasVibrator()) {
                    // VibrationEffect needs API 26; older releases use the long-duration overload.
                    if (Build.VERSION.SDK_INT >= 26) {
                        VibrationEffect edd = VibrationEffects.oneShot((long) ms);
                        vibrator.vibrate(edd);
                    } else {
                        vibrator.vibrate((long) ms);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    @JavascriptInterface
    public final boolean isAndroidApp() {
        return true;
    }

    @JavascriptInterface
    public final boolean isPlayBillingAvailable() {
        BillingManager manager = this.billingManager;
        // True only when a manager exists, the frame URL passes the policy, and the manager is
        // neither disposed nor flagged billingUnavailable; the flags are read directly on the
        // calling thread.
        return manager != null &&
                UrlPolicy.isAllowedUrl((String) this.frameUrlProvider.invoke())
                && !manager.disposed
                && !manager.billingUnavailable;
    }

    @JavascriptInterface
    public final void launchPlayBilling(String productId, String productType, String offerToken) {
        BillingManager manager = this.billingManager;
        if (manager == null || !isAllowedFrame()) {
            return;
        }

        // Posted instead of run here; offerToken is null when called from the two-argument
        // overloads.
        PurchaseLaunchTask task = new PurchaseLaunchTask(this, manager, productId, productType, offerToken);
        this.handler.post(task);
    }

    @JavascriptInterface
    public final void launchPurchase(String productId, String productType) {
        // Two-argument alias that passes a null offer token.
        this.launchPlayBilling(productId, productType, null);
    }

    @JavascriptInterface
    public final void queryPlayProducts(String productType, String productId) {
        // Alias with the argument order productType then productId, the reverse of the purchase
        // methods.
        this.queryProducts(productType, productId);
    }

    @JavascriptInterface
    public final void queryProducts(String productType, String productId) {
        BillingManager manager = this.billingManager;
        if (manager == null || !isAllowedFrame()) {
            return;
        }

        ProductQueryTask task = new ProductQueryTask(this, manager, productType, productId);
        this.handler.post(task);
    }

    @JavascriptInterface
    public final void setSystemTheme(boolean dark) {
        // The flag reaches themeUpdater on the main thread through BridgeCallbackTask.
        BridgeCallbackTask task = new BridgeCallbackTask(this, this.themeUpdater, dark);
        this.handler.post(task);
    }

    @JavascriptInterface
    public final void share(String title, String text, String url) {
        if (!isAllowedFrame()) {
            return;
        }

        // Only text and url form the body; title is used for the subject and the chooser title.
        // Null or blank entries are dropped, so text "print(1)" with a blank url gives "print(1)",
        // and two non-blank entries are joined with a newline.
        String[] options = new String[] {text, url};
        ArrayList<String> parts = new ArrayList<>();
        for (int i = 0; i < options.length; i++) {
            String part = options[i];
            String value;
            if (part != null) {
                value = StringsKt.isBlank(part) ? null : part;
            } else {
                value = null;
            }

            if (value != null) {
                parts.add(value);
            }
        }

        // The parts are joined without brackets
        String prefix = "";
        String postfix = "";

        StringBuilder sb = new StringBuilder();
        CollectionsKt.joinTo(
                parts,
                sb,
                "\n",
                prefix,
                postfix,
                -1,
                "...",
                null
        );

        String shareText = sb.toString();
        // With no usable text or url, nothing is shared.
        if (!StringsKt.isBlank(shareText)) {
            Intent intent = new Intent("android.intent.action.SEND");

            intent.setType("text/plain");

            String extraSubject;
            // A null or blank title falls back to "PelroBex" for the subject and to "Share
            // PelroBex" for the chooser.
            if (title != null) {
                String candidate = StringsKt.isBlank(title) ? null : title;
                if (candidate != null) {
                    extraSubject = candidate;
                } else {
                    extraSubject = "PelroBex";
                }
            } else {
                extraSubject = "PelroBex";
            }

            intent.putExtra("android.intent.extra.SUBJECT", extraSubject);

            intent.putExtra("android.intent.extra.TEXT", shareText);

            String chooserTitle;
            if (title != null) {
                String candidate = title;
                chooserTitle = StringsKt.isBlank(candidate) ? null : candidate;
                if (chooserTitle == null) {
                    chooserTitle = "Share PelroBex";
                }
            } else {
                chooserTitle = "Share PelroBex";
            }

            Intent chooser = Intent.createChooser(intent, chooserTitle);
            // 268435456 is FLAG_ACTIVITY_NEW_TASK.
            chooser.addFlags(268435456);

            this.activity.startActivity(chooser);
        }
    }

    @JavascriptInterface
    public final void launchPurchase(String productId, String productType, String offerToken) {
        // Three-argument alias of launchPlayBilling.
        this.launchPlayBilling(productId, productType, offerToken);
    }

    @JavascriptInterface
    public final void launchPlayBilling(String productId, String productType) {
        // Two-argument overload; JavaScript calls pick among these overloads by argument count.
        this.launchPlayBilling(productId, productType, null);
    }
}
