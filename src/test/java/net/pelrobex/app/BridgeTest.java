/*
 * The page's bridge from the start: MainActivity is built as at launch (its WebView on
 * https://learnsite.example/dashboard), the object registered as PelroBexAndroid is called as the
 * page would call it, and what reaches the page is read from the last script run on the WebView.
 * Play Billing is the stand-in in stubs/, which owns nothing unless PlayAccount says so.
 */
package net.pelrobex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.VibratorManager;

import androidx.core.view.WindowCompat;

import app.billing2.BillingManager;

import com.android.billingclient.api.PlayAccount;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * PlayAccount.clear runs before every test, and each test then sets up the ownership it needs with
 * PlayAccount.own. Helpers that read the WebView need open() or an equivalent build to have set
 * the three fields first.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * A host other than the site. Assigning it to currentUrl makes the activity treat the page as
     * foreign, and the bridge calls in the tests below are expected to do nothing after that.
     */
    private static final String OTHER = "https://other.example/dashboard";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private PelroBexBridge bridge;

    @Before
    public void clearAccount() {
        PlayAccount.clear();
    }

    private void open() {
        // setup() runs create, start, postCreate, resume and visible, so the WebView and its
        // JavaScript interfaces exist once it returns.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        activity = controller.get();
        // The interface is taken from the shadow under the name the page uses, so the tests call
        // the same object a script would. The cast throws if something else is registered under
        // that name.
        bridge = (PelroBexBridge) shadowOf(activity.webView).getJavascriptInterface("PelroBexAndroid");
        // Runs the tasks queued during launch before any test reads the last evaluated script.
        idle();
    }

    private static void idle() {
        // Runs only the tasks due now on the paused main looper. Delayed tasks stay queued because
        // the clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The payload of the last script, checked to call the page's callback and fire its event. */
    private JSONObject sent(String callback, String event) throws Exception {
        // The bridge answers through tasks posted to the main looper, so they have to run before
        // the last script is read.
        idle();
        String script = shadowOf(activity.webView).getLastEvaluatedJavascript();
        // Both marks must be present: the call to window.<callback>(detail) and the event name in
        // single quotes. If no script was evaluated, this line throws instead of failing the
        // assertion.
        assertTrue(script.contains("window." + callback + "(detail)") && script.contains("'" + event + "'"));
        // 10 is the length of "var raw = ", so start points at the opening quote of the payload
        // literal that follows it.
        int start = script.indexOf("var raw = ") + 10;
        // The payload is a JSON text wrapped in a string literal, so it is read twice. For
        // example, "{\"status\":\"OK\"}" ending at ";\n" tokenizes to the String {"status":"OK"},
        // which then parses into a JSONObject. The cast fails if the literal is not quoted.
        return new JSONObject((String) new JSONTokener(script.substring(start, script.indexOf(";\n", start))).nextValue());
    }

    /** Runs the main looper a task at a time and counts the tasks that fired the event. */
    private int reports(String event) {
        ShadowWebView web = shadowOf(activity.webView);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        String last = null;
        int count = 0;
        while (!looper.isIdle()) {
            // Without this reset, a task that evaluates nothing would still show the previous
            // script and be counted a second time. ShadowWebView has no public way to clear it, so
            // the field is set by reflection.
            ReflectionHelpers.setField(web, "lastEvaluatedJavascript", null);
            looper.runOneTask();
            String script = web.getLastEvaluatedJavascript();
            if (script != null && script.contains("'" + event + "'")) {
                last = script;
                count++;
            }
        }
        // Leaves the last matching script in place, so that a later sent() reads the payload of
        // the final report.
        ReflectionHelpers.setField(web, "lastEvaluatedJavascript", last);
        return count;
    }

    private JSONObject products() throws Exception {
        return sent("onPelroBexPlayProducts", "pelrobex:play-products");
    }

    private JSONObject purchase() throws Exception {
        return sent("onPelroBexPlayPurchase", "pelrobex:play-purchase");
    }

    private String clip() {
        // Reads the text of the first item of the primary clip. It throws if nothing was ever
        // copied.
        return activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void copyTextCopiesAndToastsOnlyOnOwnPage() {
        open();
        bridge.copyText("print(1)");
        assertEquals("print(1)", clip());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
        // An empty string is expected to neither toast nor replace the clip. Together with the
        // foreign-page call below, this is why the toast count stays at 1.
        bridge.copyText("");
        activity.currentUrl = OTHER;
        bridge.copyText("other");
        assertEquals("print(1)", clip());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void hapticIsClampedTo10To250Ms() {
        open();
        VibratorManager vibrators = activity.getSystemService(VibratorManager.class);
        // Durations outside the range are clamped: 5 becomes 10, and 1000 becomes 250.
        bridge.haptic(5);
        assertEquals(10, shadowOf(vibrators.getDefaultVibrator()).getMilliseconds());
        bridge.haptic(1000);
        assertEquals(250, shadowOf(vibrators.getDefaultVibrator()).getMilliseconds());
    }

    @Test
    public void shareStartsChooserOfPlainText() {
        open();
        // The title is empty and the last argument is blank. The expected intent still carries the
        // text, uses "PelroBex" as its subject and gets the chooser title "Share PelroBex".
        bridge.share("", "print(1)", " ");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share PelroBex", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("print(1)", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("PelroBex", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Blank text starts no activity at all, even when a title is given.
        bridge.share("t", " ", null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void versionAndPlatform() {
        open();
        assertEquals("1.3.0", bridge.getAppVersion());
        assertTrue(bridge.isAndroidApp());
    }

    private void assertTheme(String color, boolean lightBars) {
        // All three places must agree: the root container background, the WebView background and
        // the status-bar icon appearance.
        assertEquals(Color.parseColor(color), ((ColorDrawable) activity.rootContainer.getBackground()).getColor());
        assertEquals(Color.parseColor(color), shadowOf(activity.webView).getBackgroundColor());
        assertEquals(lightBars, WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView()).isAppearanceLightStatusBars());
    }

    @Test
    public void setSystemThemePaintsOnlyForOwnPage() {
        open();
        // false selects the light palette #F8FAFC with light status bars, and true selects the
        // dark #020617 with dark bars.
        bridge.setSystemTheme(false);
        idle();
        assertTheme("#F8FAFC", true);
        bridge.setSystemTheme(true);
        idle();
        assertTheme("#020617", false);
        activity.currentUrl = OTHER;
        // Once the page is foreign, a request for the light theme leaves the dark theme in place.
        bridge.setSystemTheme(false);
        idle();
        assertTheme("#020617", false);
    }

    @Test
    public void playBillingAvailableWhenConnectedOnOwnPage() {
        open();
        // The client is already ready after open(), so the connection completed during launch.
        assertTrue(activity.playBillingManager.billingClient.isReady());
        assertTrue(bridge.isPlayBillingAvailable());
        activity.currentUrl = OTHER;
        assertFalse(bridge.isPlayBillingAvailable());
        activity.currentUrl = "https://learnsite.example/dashboard";
        // After destroy the answer is false even though the URL is the site's own again.
        controller.pause().stop().destroy();
        assertFalse(bridge.isPlayBillingAvailable());
    }

    @Test
    public void queryProductsEmitsCatalogueProducts() throws Exception {
        open();
        bridge.queryProducts("subs", "pelrobex_pro");
        JSONObject reply = products();
        assertEquals("OK", reply.getString("status"));
        JSONObject product = reply.getJSONArray("products").getJSONObject(0);
        // For a subscription, the reply carries the offer token, base plan, price and period of
        // its offer.
        assertEquals("pro-monthly-trial-offer", product.getString("offerToken"));
        assertEquals("monthly", product.getString("basePlanId"));
        assertEquals("$4.99", product.getString("formattedPrice"));
        assertEquals("P1M", product.getString("billingPeriod"));
        // queryPlayProducts is a second name for the same query and answers through the same
        // callback.
        bridge.queryPlayProducts("inapp", "pelrobex_lifetime");
        product = products().getJSONArray("products").getJSONObject(0);
        assertEquals("$59.99", product.getString("formattedPrice"));
        // Prices are given in micros, so $59.99 multiplied by 1,000,000 gives 59990000.
        assertEquals(59990000L, product.getLong("priceAmountMicros"));
        // An unknown id is not treated as an error: the status is OK and the product list is
        // empty.
        bridge.queryProducts("inapp", "missing");
        reply = products();
        assertEquals("OK", reply.getString("status"));
        assertEquals(0, reply.getJSONArray("products").length());
    }

    @Test
    public void payloadsAreDroppedWhenTheWebViewLeftTheSite() {
        open();
        // Only the WebView is moved to the other host here. The expected result is that no script
        // is evaluated at all, because the payload is dropped.
        activity.webView.loadUrl(OTHER);
        bridge.queryProducts("subs", "pelrobex_pro");
        idle();
        assertNull(shadowOf(activity.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void launchReachesPlayAndReportsTheUnpaidAnswer() throws Exception {
        open();
        // The three-argument launchPlayBilling is also exposed. With nothing owned, the answer is
        // CANCELED. PlayAccount.launched records the product together with the offer token chosen
        // for it.
        bridge.launchPlayBilling("pelrobex_pro", "subs", "acct-7");
        assertEquals("CANCELED", purchase().getString("status"));
        assertEquals("pelrobex_pro pro-monthly-trial-offer", PlayAccount.launched(activity.playBillingManager.billingClient));
        bridge.launchPurchase("pelrobex_lifetime", "inapp");
        // 1 is Play Billing's USER_CANCELED. An inapp product has no offer token, so the token
        // recorded for it is null.
        assertEquals(1, purchase().getInt("responseCode"));
        assertEquals("pelrobex_lifetime null", PlayAccount.launched(activity.playBillingManager.billingClient));
        // An id that is absent from the catalogue gives an ERROR payload with a message naming it.
        bridge.launchPurchase("ghost", "inapp");
        JSONObject reply = purchase();
        assertEquals("ERROR", reply.getString("status"));
        assertEquals("Product 'ghost' is not available in Google Play yet.", reply.getString("error"));
    }

    @Test
    public void launchOfOwnedProductAcknowledgesAndReportsPurchase() throws Exception {
        open();
        // Purchase state 1 is PURCHASED in Play Billing, and false makes it unacknowledged. The
        // launch is expected to acknowledge it before reporting it.
        Purchase owned = PlayAccount.own("pelrobex_lifetime", 1, false);
        bridge.launchPurchase("pelrobex_lifetime", "inapp");
        JSONObject reply = purchase();
        assertEquals("PURCHASED", reply.getString("status"));
        assertEquals("pelrobex_lifetime", reply.getString("productId"));
        // The payload repeats the id under a snake_case key, next to the purchase token.
        assertEquals("pelrobex_lifetime", reply.getString("product_id"));
        assertEquals("token-pelrobex_lifetime", reply.getString("purchase_token"));
        assertTrue(reply.getBoolean("acknowledged"));
        assertTrue(owned.isAcknowledged());
    }

    @Test
    public void pendingPurchaseGivesPendingPayload() throws Exception {
        open();
        // Purchase state 2 is PENDING in Play Billing, so the payload reports PENDING and the
        // product type.
        PlayAccount.own("pelrobex_pro", 2, false);
        bridge.launchPurchase("pelrobex_pro", "subs");
        JSONObject reply = purchase();
        assertEquals("PENDING", reply.getString("status"));
        assertEquals("subs", reply.getString("product_type"));
    }

    @Test
    public void restoresOnCreateAndResumeAndDisposesOnDestroy() throws Exception {
        // The purchase is owned before the activity exists, so the restore that runs during
        // creation finds it.
        Purchase lifetime = PlayAccount.own("pelrobex_lifetime", 1, false);
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).create().start().postCreate(null).resume();
        activity = controller.get();
        bridge = (PelroBexBridge) shadowOf(activity.webView).getJavascriptInterface("PelroBexAndroid");
        // Exactly one task among those still queued fires the purchase event, so the owned
        // purchase is reported once and not once for each lifecycle step.
        assertEquals(1, reports("pelrobex:play-purchase"));
        assertEquals("pelrobex_lifetime", purchase().getString("productId"));
        assertTrue(lifetime.isAcknowledged());
        Purchase pro = PlayAccount.own("pelrobex_pro", 1, false);
        // A pause followed by a resume is enough to pick up a purchase that was owned after
        // launch, and to acknowledge it.
        controller.pause().resume();
        assertEquals("pelrobex_pro", purchase().getString("productId"));
        assertTrue(pro.isAcknowledged());
        // Fills the product cache, so that destroy has something to clear.
        bridge.queryProducts("subs", "pelrobex_pro");
        idle();
        BillingManager manager = activity.playBillingManager;
        assertFalse(manager.cache.isEmpty());
        controller.pause().stop().destroy();
        // Destroy disposes the manager, disconnects the client and empties both its pending
        // callbacks and its cache.
        assertTrue(manager.disposed);
        assertFalse(manager.billingClient.isReady());
        assertTrue(manager.pendingCallbacks.isEmpty() && manager.cache.isEmpty());
    }
}
