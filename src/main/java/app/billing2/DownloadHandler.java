/*
 * Turns WebView download requests into DownloadManager jobs saved to the public Downloads folder,
 * and shows a toast once the request is handed over. If building or enqueuing the request throws,
 * the link goes to the activity's handleExternalLink instead.
 */
package app.billing2;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import net.pelrobex.app.MainActivity;

public final class DownloadHandler implements DownloadListener {
    public final MainActivity activity;

    public DownloadHandler(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        DownloadManager downloadManager;
        try {
            // The file name is guessed from the URL, the Content-Disposition header and the MIME
            // type. The same name is used for the notification title and the saved file.
            String guessFileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
            // DownloadManager.Request accepts only http and https URIs; any other scheme throws
            // and takes the fallback path.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimeType);
            // The page's user agent and cookies are copied, so the download manager fetches the
            // file with the same session as the WebView. When no cookie exists for the URL, no
            // Cookie header is sent.
            request.addRequestHeader("User-Agent", userAgent);
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                request.addRequestHeader("Cookie", cookie);
            }
            request.setTitle(guessFileName);
            request.setDescription("Downloading from LearnSite");
            // Keeps the notification shown after the download finishes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, guessFileName);
            Object systemService = this.activity.getSystemService("download");
            if (systemService instanceof DownloadManager) {
                downloadManager = (DownloadManager) systemService;
            } else {
                downloadManager = null;
            }
            // If the download service is unavailable, nothing is enqueued, yet the toast below
            // still appears.
            if (downloadManager != null) {
                downloadManager.enqueue(request);
            }
            Toast.makeText(this.activity, "Downloading " + guessFileName + "…", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Fall back to handing the link to another app.
            Uri uri = Uri.parse(url);
            this.activity.handleExternalLink(uri);
        }
    }
}
