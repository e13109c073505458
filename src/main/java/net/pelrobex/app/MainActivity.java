/*
 * Hosts the app's single WebView screen. onCreate sets up the splash, the system bar colors, the
 * layout views, cookie and WebView settings, a JavaScript bridge that shares one BillingManager, a
 * default-network callback and delayed tasks. It then either restores the saved WebView state or
 * loads the launch intent's normalized URL. Later intents reach the same loadUrl path through
 * onNewIntent, which records currentUrl and raises the offline overlay when no internet-capable
 * network exists. handleExternalLink decides how links that leave the WebView are opened.
 * Lifecycle methods pair up: saveState with restoreState, register with unregister of the network
 * callback, and webView pause and resume alongside billing tasks.
 */
package net.pelrobex.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.activity.result.ActivityResultLauncher;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.splashscreen.SplashScreen;

import app.contract.ContractVariant;

import insets.InsetsHelper;

import java.util.Locale;
import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

import listeners.SystemBarsPadding;

import app.billing2.ActivityRunnable;
import app.billing2.BillingActionTask;
import app.billing2.BillingManager;
import app.billing2.ChromeClient;
import app.billing2.DownloadHandler;
import app.billing2.FrameUrlReference;
import app.billing2.NetworkMonitor;
import app.billing2.OfflineClickListener;
import app.billing2.PageBackCallback;
import app.billing2.PageClient;
import app.billing2.ThemeUpdater;
import app.billing2.UrlPolicy;
import app.billing2.WebCallback;

public final class MainActivity extends ComponentActivity {
    public static final int INITIAL_STATE = 0;

    /**
     * The launchers are created in field initializers, so they are registered during construction,
     * before the activity reaches STARTED, as AndroidX requires for registerForActivityResult.
     */
    public final ActivityResultLauncher fileChooserLauncher = registerForActivityResult(new ContractVariant(1), new WebCallback(this, 1));
    public final ActivityResultLauncher permissionLauncher = registerForActivityResult(new ContractVariant(0), new WebCallback(this, 2));
    /**
     * Volatile, so reads from threads other than main see the latest value written by loadUrl or
     * by the restore branch of onCreate.
     */
    public volatile String currentUrl;
    public ValueCallback fileChooserCallback;
    public FrameLayout rootContainer;
    public ProgressBar topProgress;
    public LinearLayout loadingOverlay;
    public LinearLayout offlineOverlay;
    public WebView webView;
    public NetworkMonitor networkMonitor;
    public boolean offlineShown;
    public boolean restoredFromState;
    public long lastEventTime;
    public PermissionRequest permissionRequest;
    public BillingManager playBillingManager;
    /** Set 650 ms after creation; until then the splash holds the first frame. */
    public boolean contentReady;
    /** Set once the page has committed, finished or failed its main-frame load. */
    public boolean pageLoaded;

    /** Fades the loading overlay once the page has loaded. */
    public final void refreshUi() {
        if (pageLoaded) {
            hideLoadingOverlay();
        }
    }

    /** The 3.5 s fallback: fades the loading overlay if it is still shown. */
    public final void runDeferredCheck() {
        hideLoadingOverlay();
    }

    /** The URL of the page the WebView shows, read by the bridge from any thread. */
    public final String activeFrameUrl() {
        return currentUrl;
    }

    public final void hideLoadingOverlay() {
        LinearLayout loadingOverlay = this.loadingOverlay;
        // 8 is View.GONE, so an overlay that is already gone gets no new fade. The fade takes
        // alpha to 0 over 220 ms and then runs ActivityRunnable with code 0.
        if (loadingOverlay != null && loadingOverlay.getVisibility() != 8) {
            loadingOverlay.animate().alpha(0.0f).setDuration(220L).withEndAction(new ActivityRunnable(this, 0)).start();
        }
    }

    public final boolean isNetworkAvailable() {
        Object systemService = getSystemService("connectivity");
        ConnectivityManager connectivityManager = systemService instanceof ConnectivityManager ? (ConnectivityManager) systemService : null;
        // Without a ConnectivityManager the state can't be checked, so it reports online and
        // loading goes ahead without the offline overlay.
        if (connectivityManager == null) {
            return true;
        }

        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            return false;
        }

        NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
        if (caps == null) {
            return false;
        }

        // Only the INTERNET capability is tested, not validation, so a network that declares
        // internet but can't reach it still counts as available.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public final void loadUrl(String string) {
        // currentUrl is updated even when offline, so it always names the last requested page.
        currentUrl = string;
        if (!isNetworkAvailable()) {
            // 0 is View.VISIBLE. The overlay is raised but the load is still issued; this method
            // only shows the overlay and never hides it.
            offlineOverlay.setVisibility(0);
        }
        webView.loadUrl(string);
    }

    public final void handleExternalLink(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme != null) {
            scheme = scheme.toLowerCase(Locale.ROOT);
        }
        if (scheme == null) {
            scheme = "";
        }
        String host = uri.getHost();
        if (host != null) {
            host = host.toLowerCase(Locale.ROOT);
        }
        if (host == null) {
            host = "";
        }

        // Hosts that are handed straight to their own apps
        Set telegramHosts = SetsKt.setOf(new String[]{"t.me", "telegram.me", "play.google.com"});
        boolean isTelegramHost = telegramHosts.contains(host);

        String fallback = "No app installed to open this link";

        try {
            if (isTelegramHost) {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return;
            }

            if (scheme.equals("https") || scheme.equals("http")) {
                CustomTabsIntent.Builder customTabsIntent = new CustomTabsIntent.Builder();
                // The custom tab shows the page title.
                customTabsIntent.setShowTitle(true);
                CustomTabsIntent customTabs = customTabsIntent.build();
                customTabs.intent.setData(uri);
                // The data URI must be set on the built intent before it is started with the start
                // options.
                startActivity(customTabs.intent, customTabs.startAnimationBundle);
                return;
            }

            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // A listed http or https host with no app to handle it, such as a t.me link, is
            // retried in a custom tab. If that also fails, or for any other failure, a toast is
            // shown (duration 0 is LENGTH_SHORT).
            if (isTelegramHost && (scheme.equals("https") || scheme.equals("http"))) {
                try {
                    CustomTabsIntent.Builder customTabsIntent = new CustomTabsIntent.Builder();
                    customTabsIntent.setShowTitle(true);
                    CustomTabsIntent customTabs = customTabsIntent.build();
                    customTabs.intent.setData(uri);
                    startActivity(customTabs.intent, customTabs.startAnimationBundle);
                } catch (ActivityNotFoundException ignored) {
                    Toast.makeText(this, fallback, 0).show();
                }
            } else {
                Toast.makeText(this, fallback, 0).show();
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The splash screen is installed, and its keep-on-screen condition set, before
        // super.onCreate.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);

        splashScreen.setKeepOnScreenCondition(new WebCallback(this, 0));

        // Both bar styles use the same color as the WebView background set below, so the bars
        // and the page backdrop match.
        EdgeToEdge.enable(this,
                SystemBarStyle.dark(Color.parseColor("#020617")),
                SystemBarStyle.dark(Color.parseColor("#020617")));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        this.rootContainer = (FrameLayout) findViewById(R.id.rootContainer);
        this.webView = (WebView) findViewById(R.id.webView);
        this.topProgress = (ProgressBar) findViewById(R.id.topProgress);
        this.loadingOverlay = (LinearLayout) findViewById(R.id.loadingOverlay);
        this.offlineOverlay = (LinearLayout) findViewById(R.id.offlineOverlay);
        Button retryButton = (Button) findViewById(R.id.retryButton);
        Button wifiSettingsButton = (Button) findViewById(R.id.wifiSettingsButton);

        // Created before the bridge, which holds this same instance along with the activity.
        this.playBillingManager = new BillingManager(this, new BillingActionTask(4, this));

        InsetsHelper.apply(this.rootContainer, new SystemBarsPadding());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are enabled only for this WebView instance.
        cookieManager.setAcceptThirdPartyCookies(this.webView, true);
        this.webView.setBackgroundColor(Color.parseColor("#020617"));
        this.webView.setVerticalScrollBarEnabled(true);
        this.webView.setScrollbarFadingEnabled(true);
        this.webView.setHorizontalScrollBarEnabled(false);
        // 2 is View.OVER_SCROLL_NEVER.
        this.webView.setOverScrollMode(2);
        this.webView.setNestedScrollingEnabled(false);

        PelroBexBridge bridge = new PelroBexBridge(MainActivity.this, this.playBillingManager,
                new FrameUrlReference(0, this, MainActivity.class, "activeFrameUrl", "activeFrameUrl()Ljava/lang/String;", 2),
                new ThemeUpdater(1, this, MainActivity.class, "applySystemBarTheme", "applySystemBarTheme(Z)V"));
        // The same bridge is exposed under both names
        this.webView.addJavascriptInterface(bridge, "PelroBexAndroid");
        // Because one object is registered twice, state in the bridge is shared whichever name the
        // page calls.
        this.webView.addJavascriptInterface(bridge, "PelroBexBilling");

        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setLoadsImagesAutomatically(true);
        // 1 is MIXED_CONTENT_NEVER_ALLOW, so http subresources on https pages are blocked; the -1
        // on the next line is LOAD_DEFAULT caching.
        settings.setMixedContentMode(1);
        settings.setCacheMode(-1);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(false);

        String ua = settings.getUserAgentString();
        // Appended to the stock user agent; the version matches what PelroBexBridge.getAppVersion
        // returns.
        settings.setUserAgentString(ua + " PelroBexAndroid/1.3.0");

        this.webView.setWebViewClient(new PageClient(this));
        this.webView.setWebChromeClient(new ChromeClient(this));
        this.webView.setDownloadListener(new DownloadHandler(this));
        this.getOnBackPressedDispatcher().addCallback(this, new PageBackCallback(this));

        Object systemService = this.getSystemService("connectivity");
        ConnectivityManager connectivityManager = systemService instanceof ConnectivityManager ? (ConnectivityManager)
                systemService : null;
        if (connectivityManager != null) {
            networkMonitor = new NetworkMonitor(this);
            try {
                // A failed registration leaves networkMonitor null, which makes onDestroy skip
                // unregistering.
                connectivityManager.registerDefaultNetworkCallback(networkMonitor);
            } catch (Exception e) {
                networkMonitor = null;
            }
        }

        // Runs BillingActionTask code 2 through runOnMainThread; onResume uses code 1 and
        // onDestroy code 0 on the same manager.
        playBillingManager.runOnMainThread(new BillingActionTask(2, playBillingManager));

        retryButton.setOnClickListener(new OfflineClickListener(this, 0));
        wifiSettingsButton.setOnClickListener(new OfflineClickListener(this, 1));

        // Two delayed ActivityRunnable tasks, codes 1 and 2, run on rootContainer 650 ms and 3500
        // ms after creation.
        rootContainer.postDelayed(new ActivityRunnable(this, 1), 650L);
        rootContainer.postDelayed(new ActivityRunnable(this, 2), 3500L);
        // On recreation the WebView's saved history is restored instead of reloading: currentUrl
        // comes from the restored view, restoredFromState is set and the loading overlay is
        // removed at once. A saved state with no history restores nothing, so the intent loads.
        if (savedInstanceState != null && webView.restoreState(savedInstanceState) != null) {
            currentUrl = webView.getUrl();
            restoredFromState = true;
            loadingOverlay.setVisibility(8);
        } else {
            Intent intent = getIntent();
            // Intent data may be null, in which case normalizeUrl receives null and its result is
            // loaded.
            this.loadUrl(UrlPolicy.normalizeUrl(intent != null ? intent
                    .getDataString() : null));
        }
    }

    @Override
    public final void onDestroy() {
        Object systemService = this.getSystemService("connectivity");
        ConnectivityManager connectivityManager = systemService instanceof ConnectivityManager ? (ConnectivityManager) systemService : null;
        // networkMonitor is cleared only when a ConnectivityManager exists; unregister errors are
        // ignored so teardown continues.
        if (connectivityManager != null) {
            NetworkMonitor monitor = networkMonitor;
            if (monitor != null) {
                try {
                    connectivityManager.unregisterNetworkCallback(monitor);
                } catch (Exception ignored) {
                }
            }

            networkMonitor = null;
        }

        BillingManager billingManager = playBillingManager;
        if (billingManager != null) {
            billingManager.runOnMainThread(new BillingActionTask(0, billingManager));
        }

        // Destroyed before super.onDestroy, after the network callback and the billing teardown
        // task have been handled.
        this.webView.destroy();
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the launch intent.
        this.setIntent(intent);
        String dataString = intent.getDataString();
        // Null or blank data leaves the current page as it is.
        if (dataString != null && !StringsKt.isBlank(dataString)) {
            this.loadUrl(UrlPolicy.normalizeUrl(dataString));
        }
    }

    @Override
    public final void onPause() {
        // Cookies are flushed to persistent storage before the WebView pauses, so they survive if
        // the process is killed while in the background.
        CookieManager.getInstance().flush();
        this.webView.onPause();
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The WebView resumes after super.onResume, and billing task code 1 runs on every resume.
        this.webView.onResume();
        BillingManager billingManager = this.playBillingManager;
        if (billingManager != null) {
            billingManager.runOnMainThread(new BillingActionTask(1, billingManager));
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Fills the bundle that webView.restoreState reads in onCreate.
        this.webView.saveState(outState);
    }
}
