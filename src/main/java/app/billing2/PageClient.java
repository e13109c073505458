/*
 * Keeps the activity's page state (URL, loaded and offline flags, top progress bar, offline
 * overlay) in step with the WebView's load callbacks, and decides which link taps stay in the
 * WebView. A load runs onPageStarted, then onPageCommitVisible and onPageFinished, and each call
 * overwrites the same activity fields. onReceivedError can set offline between those calls, and
 * the later callbacks check that flag before hiding the overlay. Links that fail the host and path
 * checks are handed to activity.handleExternalLink.
 */
package app.billing2;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;
import java.util.Locale;

import kotlin.text.StringsKt;
import net.pelrobex.app.MainActivity;

public final class PageClient extends WebViewClient {
    public final MainActivity activity;

    public PageClient(MainActivity activity) { this.activity = activity; }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // A null url falls back to the WebView's current URL, so currentUrl is never left at a stale
        // value when a load starts.
        activity.currentUrl = url != null ? url : view.getUrl();
        // Clearing offline at every start lets a retry that succeeds hide the overlay in the later
        // callbacks.
        activity.offlineShown = false;
        // Starting at 10 shows some progress before ChromeClient.onProgressChanged sends its first
        // value.
        activity.topProgress.setProgress(10);
        activity.topProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
        activity.currentUrl = url != null ? url : view.getUrl();
        activity.pageLoaded = true;
        activity.refreshUi();
        // The script returns early when the style element's id already exists, so running it here
        // and again in onPageFinished adds only one style tag; any script error is caught and
        // ignored.
        view.evaluateJavascript("(function(){try{var id='pym-webview-scroll-guard';if(document.getElementById(id))return;var s=document.createElement('style');s.id=id;s.textContent='html,body{overscroll-behavior-y:none !important;overscroll-behavior-x:none !important;}';(document.head||document.documentElement).appendChild(s);}catch(e){}})();",
                null);
        // A main-frame error may already have set offline, and the overlay it showed must stay
        // visible.
        if (!activity.offlineShown) activity.offlineOverlay.setVisibility(View.GONE);
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        activity.currentUrl = url != null ? url : view.getUrl();
        activity.pageLoaded = true;
        activity.refreshUi();
        activity.topProgress.setVisibility(View.GONE);
        view.evaluateJavascript("(function(){try{var id='pym-webview-scroll-guard';if(document.getElementById(id))return;var s=document.createElement('style');s.id=id;s.textContent='html,body{overscroll-behavior-y:none !important;overscroll-behavior-x:none !important;}';(document.head||document.documentElement).appendChild(s);}catch(e){}})();",
                null);
        // Writes cookies held in memory to storage so a session survives the app being killed.
        CookieManager.getInstance().flush();
        // Same guard as in onPageCommitVisible: onPageFinished also runs after a failed load, and
        // this keeps the error overlay visible.
        if (!activity.offlineShown) activity.offlineOverlay.setVisibility(View.GONE);
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Errors for images, scripts and other subresources are ignored; only a failed top-level
        // page switches to the offline state.
        if (request.isForMainFrame()) {
            activity.offlineShown = true;
            // pageLoaded is set on failure as well, the same as on success, before refreshUi runs.
            activity.pageLoaded = true;
            activity.refreshUi();
            activity.topProgress.setVisibility(View.GONE);
            activity.offlineOverlay.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (uri == null) return false;
        // Returning false lets the WebView load the URL itself; returning true means the link has
        // been handled elsewhere.
        String url = StringsKt.trim((CharSequence) uri.toString()).toString();
        // A blank URL skips the checks and is opened externally.
        if (url.length() != 0) {
            try {
                URI parsed = new URI(url);
                String scheme = parsed.getScheme();
                scheme = scheme != null ? scheme.toLowerCase(Locale.ROOT) : "";
                // Any other scheme, such as mailto or intent, and any URL that fails to parse,
                // falls through to handleExternalLink.
                if (scheme.equals("https") || scheme.equals("http")) {
                    String host = parsed.getHost();
                    // Locale.ROOT keeps lowercasing the same under every device locale.
                    host = host != null ? host.toLowerCase(Locale.ROOT) : "";
                    // Own hosts and third-party sign-in pages stay inside the WebView.
                    if (UrlPolicy.allowedHosts.contains(host)) return false;
                    // The raw path keeps percent-encoding, so the prefixes below are compared
                    // against the encoded form.
                    String path = parsed.getRawPath();
                    if (path == null) path = "";
                    // On this host only login and session paths stay inside; any other page on the
                    // same host opens externally.
                    if (host.equals("github.com") && (path.startsWith("/login") || path.startsWith("/session"))) {
                        return false;
                    }
                    // Both the bare host and its www form are accepted, but only for the sign-in
                    // path prefixes below.
                    if (host.equals("linkedin.com") || host.equals("www.linkedin.com")) {
                        if (path.startsWith("/oauth/") || path.startsWith("/uas/")) return false;
                        if (path.startsWith("/checkpoint/")) return false;
                    }
                }
            } catch (Exception ignored) {}
        }
        // Reached for every URL that no rule above kept inside, including URLs that failed to
        // parse.
        activity.handleExternalLink(uri);
        return true;
    }
}
