/*
 * Drives MainActivity under Robolectric the way a device would: each test launches it through
 * launch() with a plain or VIEW intent, then plays the platform's part by changing network
 * capabilities, calling the WebView and Chrome client callbacks, delivering activity results and
 * pressing back. It then checks the loaded URL, overlay visibility, started intents and toasts.
 * The @Before hook marks the active network online, so a test that needs to be offline calls
 * setOnline(false) before launching. Most expectations are read from the shadow WebView's record
 * of the last loaded URL and evaluated script. idle(ms) moves the paused main looper's clock so
 * that delayed tasks, such as the splash hold and the loading fallback, get to run.
 */
package net.pelrobex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The page a plain launch loads. Deep links are resolved against it, and back navigation
     * returns to it.
     */
    static final String DASH = "https://learnsite.example/dashboard";
    /**
     * Records the activities started through the application and the permissions granted to it.
     */
    final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    ConnectivityManager cm;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ShadowWebView web;

    @Before
    public void online() {
        // "connectivity" is the value of Context.CONNECTIVITY_SERVICE.
        cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService("connectivity");
        setOnline(true);
    }

    void setOnline(boolean online) {
        // Fresh capabilities are built on every call. Without NET_CAPABILITY_INTERNET, the active
        // network counts as offline.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    MainActivity launch(String link) {
        // A null link gives a plain MAIN launch. Anything else becomes a VIEW intent carrying that
        // link as its data.
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        web = shadowOf(activity.webView);
        return activity;
    }

    static void idle(long ms) {
        // Moves the clock forward by ms and runs every task due by then, so idle(0) runs only the
        // tasks due now.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // WebResourceRequest is an interface, so a dynamic proxy stands in for it. getUrl returns
        // the parsed URL, and every other method returns the mainFrame Boolean, which fits
        // isForMainFrame and the other boolean getters.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class[]{WebResourceRequest.class},
                (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    @Test
    public void launchLoadsDashboardBehindSplashAndRegistersBridge() {
        launch(null);
        assertEquals(DASH, web.getLastLoadedUrl());
        // The user agent keeps its default and ends with the app token and the same version the
        // bridge reports.
        assertTrue(activity.webView.getSettings().getUserAgentString().endsWith(" PelroBexAndroid/1.3.0"));
        assertNotNull(web.getJavascriptInterface("PelroBexAndroid"));
        // One object is registered under both names.
        assertSame(web.getJavascriptInterface("PelroBexAndroid"), web.getJavascriptInterface("PelroBexBilling"));
        View content = activity.findViewById(android.R.id.content);
        // true means the pre-draw listener cancels the draw, so the first frame is held back. By
        // 650 ms it is released, while the loading overlay stays up until the page finishes.
        assertTrue("first frame held", content.getViewTreeObserver().dispatchOnPreDraw());
        idle(650);
        assertFalse(content.getViewTreeObserver().dispatchOnPreDraw());
        assertEquals(View.VISIBLE, activity.loadingOverlay.getVisibility());
        web.getWebViewClient().onPageFinished(activity.webView, DASH);
        // Once onPageFinished has been called, the overlay is gone within 300 ms.
        idle(300);
        assertEquals(View.GONE, activity.loadingOverlay.getVisibility());
        assertEquals(DASH, activity.activeFrameUrl());

        launch(null);
        // No page finishes on this second launch: the overlay is still up at 3000 ms, and by 3800
        // ms the fallback has hidden it.
        idle(3000);
        assertEquals(View.VISIBLE, activity.loadingOverlay.getVisibility());
        idle(800);
        assertEquals(View.GONE, activity.loadingOverlay.getVisibility());
    }

    @Test
    public void deepLinksAtLaunchAndOnNewIntent() {
        launch("learnsite://play?x=1");
        assertEquals(DASH + "/play?x=1", web.getLastLoadedUrl());
        // A foreign host does not load as given. The dashboard is loaded instead.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/x")));
        assertEquals(DASH, web.getLastLoadedUrl());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.learnsite.example/a?b=c#d")));
        assertEquals("https://learnsite.example/a?b=c#d", web.getLastLoadedUrl());
        // Blank data loads nothing, so the previous URL stays the last one loaded.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(" ")));
        assertEquals("https://learnsite.example/a?b=c#d", web.getLastLoadedUrl());
    }

    @Test
    public void offlineOverlayRetryAndNetworkReturn() {
        setOnline(false);
        launch(null);
        assertEquals(View.VISIBLE, activity.offlineOverlay.getVisibility());
        // Retrying while still offline only shows a toast and keeps the overlay up.
        activity.findViewById(R.id.retryButton).performClick();
        assertEquals("Still offline — check Wi-Fi or mobile data", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.offlineOverlay.getVisibility());
        activity.findViewById(R.id.wifiSettingsButton).performClick();
        // The settings button opens the system internet-connectivity panel.
        assertEquals("android.settings.panel.action.INTERNET_CONNECTIVITY", app.getNextStartedActivity().getAction());

        setOnline(true);
        activity.findViewById(R.id.retryButton).performClick();
        // Once the network is back, a retry hides the overlay and reloads the page once.
        assertEquals(View.GONE, activity.offlineOverlay.getVisibility());
        assertEquals(1, web.getReloadInvocations());

        WebViewClient client = web.getWebViewClient();
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // An error on a subresource request, not the main frame, leaves the overlay hidden.
        client.onReceivedError(activity.webView, request(DASH + "/x.png", false), error);
        assertEquals(View.GONE, activity.offlineOverlay.getVisibility());
        // A host-lookup error on the main frame, followed by onPageFinished, brings the offline
        // overlay back.
        client.onReceivedError(activity.webView, request(DASH, true), error);
        client.onPageFinished(activity.webView, DASH);
        assertEquals(View.VISIBLE, activity.offlineOverlay.getVisibility());

        // The only callback registered with ConnectivityManager. onAvailable hands its work to the
        // main looper, which is why idle(0) has to run before the checks.
        ConnectivityManager.NetworkCallback monitor = shadowOf(cm).getNetworkCallbacks().iterator().next();
        monitor.onAvailable(cm.getActiveNetwork());
        idle(0);
        assertEquals(View.GONE, activity.offlineOverlay.getVisibility());
        assertEquals(2, web.getReloadInvocations());
    }

    @Test
    public void linksStayInsideOrOpenOutside() {
        launch(null);
        WebViewClient client = web.getWebViewClient();
        for (String inside : new String[]{"https://learnstudio.example/a", "https://github.com/login", "https://www.linkedin.com/oauth/v2"}) {
            // false means the WebView keeps the navigation. These hosts stay inside the app and
            // start nothing.
            assertFalse(inside, client.shouldOverrideUrlLoading(activity.webView, request(inside, true)));
        }
        assertNull(app.getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://example.org", true)));
        Intent tab = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://example.org", tab.getDataString());
        // Any other https link leaves the app as a VIEW intent with the custom-tabs
        // title-visibility extra set to 1.
        assertEquals(1, tab.getIntExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 0));
        for (String outside : new String[]{"https://t.me/pelrobex", "mailto:help@learnsite.example"}) {
            // Other schemes and the listed outside hosts open as a plain VIEW intent without that
            // extra.
            assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(outside, true)));
            Intent view = app.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(outside, view.getDataString());
            assertFalse(view.hasExtra("android.support.customtabs.extra.TITLE_VISIBILITY"));
        }
        // With checkActivities on, starting an intent that nothing resolves throws, which drives
        // handleExternalLink into its no-app toast.
        app.checkActivities(true);
        activity.handleExternalLink(Uri.parse("mailto:help@learnsite.example"));
        assertEquals("No app installed to open this link", ShadowToast.getTextOfLatestToast());
    }

    ValueCallback<String> pressBack() {
        // Back first asks the page through window.onPelroBexBack(). The returned callback lets the
        // test give the page's answer.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(web.getLastEvaluatedJavascript().contains("window.onPelroBexBack()"));
        return web.getLastEvaluatedJavascriptCallback();
    }

    @Test
    public void backAsksPageThenHistoryDashboardOrExit() {
        launch(null);
        // Runs past the launch timers, so any toast that follows comes from back handling.
        idle(4000);
        // "true" means the page handled back itself: there is no navigation and no toast.
        pressBack().onReceiveValue("true");
        assertEquals(0, ShadowToast.shownToastCount());
        web.setCanGoBack(true);
        activity.loadUrl("https://learnsite.example/classroom");
        // When the page declines and the WebView has history, back goes back once.
        pressBack().onReceiveValue("false");
        assertEquals(1, web.getGoBackInvocations());
        activity.loadUrl(DASH + "/settings");
        web.setCanGoBack(false);
        // With no history and off the dashboard, back loads DASH instead of going back.
        pressBack().onReceiveValue("false");
        assertEquals(1, web.getGoBackInvocations());
        assertEquals(DASH, web.getLastLoadedUrl());
        // On the dashboard, the first declined back shows the exit hint and does not finish the
        // activity.
        pressBack().onReceiveValue("false");
        assertEquals(1, web.getGoBackInvocations());
        assertEquals(activity.getString(R.string.back_press_exit_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        idle(1500);
        // A second press 1500 ms later still falls inside the exit window, so the activity
        // finishes.
        pressBack().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    /** Stand-in for the WebView provider's result parser, which Robolectric lacks. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Gives a one-element array only for RESULT_OK with a data URI, and null in every
            // other case.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void fileChooserResultReachesPage() {
        launch(null);
        List<Object> answers = new ArrayList<>();
        WebChromeClient chrome = web.getWebChromeClient();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return 0; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
        // Opening a second chooser while the first is pending answers the first with null. Both
        // calls return true.
        assertTrue(chrome.onShowFileChooser(activity.webView, v -> answers.add("first " + Arrays.toString(v)), params));
        assertTrue(chrome.onShowFileChooser(activity.webView, v -> answers.add(Arrays.toString(v)), params));
        assertEquals(Arrays.asList("first null"), answers);
        // The started intent is the one createIntent produced, launched for a result.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        // The result goes to the newer callback as a single-URI array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://f/1")));
        assertEquals(Arrays.asList("first null", "[content://f/1]"), answers);
    }

    PermissionRequest permission(List<String> log, String... resources) {
        // A request from the dashboard origin that logs what the client decides instead of
        // granting anything.
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(DASH); }
            public String[] getResources() { return resources; }
            public void grant(String[] granted) { log.add("grant " + Arrays.toString(granted)); }
            public void deny() { log.add("deny"); }
        };
    }

    @Test
    public void microphoneRequestsFollowRecordAudioPermission() {
        launch(null);
        List<String> log = new ArrayList<>();
        WebChromeClient chrome = web.getWebChromeClient();
        String audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
        // A request for video only is denied straight away, without a system prompt.
        chrome.onPermissionRequest(permission(log, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        assertEquals(Arrays.asList("deny"), log);
        // -1 is PERMISSION_DENIED and 0 is PERMISSION_GRANTED. Each audio request starts the
        // RECORD_AUDIO permission prompt, and its answer arrives as an activity result, giving
        // deny and then a grant of the audio resource.
        for (int grant : new int[]{-1, 0}) {
            chrome.onPermissionRequest(permission(log, audio));
            Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.RECORD_AUDIO})
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{grant}));
        }
        assertEquals(Arrays.asList("deny", "deny", "grant [" + audio + "]"), log);
        app.grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Once RECORD_AUDIO is held, a request for audio and video together is granted the audio
        // resource only.
        chrome.onPermissionRequest(permission(log, audio, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        assertEquals("grant [" + audio + "]", log.get(3));
    }

    @Test
    public void downloadsGoToDownloadManagerOrOutside() {
        launch(null);
        String url = "https://learnsite.example/files/notes.pdf";
        // The page's cookie for the file URL is copied onto the download request, together with
        // the given user agent.
        CookieManager.getInstance().setCookie(url, "sid=42");
        web.getDownloadListener().onDownloadStart(url, "UA/1", "attachment; filename=notes.pdf", "application/pdf", 10);
        DownloadManager dm = (DownloadManager) activity.getSystemService("download");
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        List<Pair<String, String>> headers = shadowOf(request).getRequestHeaders();
        assertTrue(headers.contains(Pair.create("User-Agent", "UA/1")));
        assertTrue(headers.contains(Pair.create("Cookie", "sid=42")));
        // The file is saved in the Download directory under the filename from the
        // Content-Disposition header.
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/notes.pdf"));
        assertEquals("Downloading notes.pdf…", ShadowToast.getTextOfLatestToast());

        // A non-http URL is not queued with DownloadManager. It is handed to a VIEW intent
        // instead.
        web.getDownloadListener().onDownloadStart("ftp://learnsite.example/a.zip", "UA/1", null, "application/zip", 10);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals("ftp://learnsite.example/a.zip", app.getNextStartedActivity().getDataString());
    }

    @Test
    public void recreationRestoresWithoutReload() {
        launch(null);
        // Gives the saved state a history entry to bring back.
        web.pushEntryToHistory(DASH + "/course");
        // The new instance restores /course from the saved state instead of loading DASH, and does
        // not show the loading overlay.
        controller.recreate();
        MainActivity again = controller.get();
        assertNotSame(activity, again);
        assertEquals(DASH + "/course", shadowOf(again.webView).getLastLoadedUrl());
        assertEquals(DASH + "/course", again.currentUrl);
        assertTrue(again.restoredFromState);
        assertEquals(View.GONE, again.loadingOverlay.getVisibility());

        // Saved before the first page entered the history: nothing to restore, so it loads.
        again = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup(new Bundle()).get();
        assertEquals(DASH, shadowOf(again.webView).getLastLoadedUrl());
        assertFalse(again.restoredFromState);
        assertEquals(View.VISIBLE, again.loadingOverlay.getVisibility());
    }

    @Test
    public void lifecyclePausesResumesAndReleases() {
        // Stopping after start shows that the WebView is resumed only by the activity's resume.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).create().start();
        web = shadowOf(controller.get().webView);
        assertFalse(web.wasOnResumeCalled());
        controller.resume();
        assertTrue(web.wasOnResumeCalled());
        controller.pause();
        assertTrue(web.wasOnPauseCalled());
        // Exactly one network callback is registered while paused, and destroy removes it.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        controller.stop().destroy();
        assertTrue(web.wasDestroyCalled());
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }
}
