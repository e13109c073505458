/*
 * Answers the WebView's requests for browser features. Microphone access is granted only while the
 * app holds RECORD_AUDIO; otherwise the request is stored on the activity and the system
 * permission prompt is launched. The top progress bar follows load progress, and file pickers are
 * started through the activity's launcher, which keeps at most one callback waiting.
 */
package app.billing2;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import java.util.Arrays;

import net.pelrobex.app.MainActivity;

public final class ChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public ChromeClient(MainActivity activity) { this.activity = activity; }

    @Override
    public final void onPermissionRequest(PermissionRequest request) {
        String[] resources = request.getResources();
        // Null resources are treated as an empty array, so the request is denied.
        if (Arrays.asList(resources != null ? resources : new String[0])
                .contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                // Only audio capture is granted, even when the same request also asks for other
                // resources.
                request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            } else {
                // The request stays unanswered here and is kept on the activity while the system
                // prompt is shown.
                activity.permissionRequest = request;
                activity.permissionLauncher.launch(android.Manifest.permission.RECORD_AUDIO);
            }
        } else {
            request.deny();
        }
    }

    @Override
    public final void onProgressChanged(WebView view, int newProgress) {
        // Both 0 and 100 hide the bar, so a finished load never leaves it visible.
        if (newProgress > 0 && newProgress < 100) {
            activity.topProgress.setVisibility(View.VISIBLE);
            activity.topProgress.setProgress(newProgress);
        } else {
            activity.topProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public final boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // A waiting callback is answered with null first, because each callback must get exactly
        // one answer before the WebView will offer another chooser.
        if (activity.fileChooserCallback != null) activity.fileChooserCallback.onReceiveValue(null);
        activity.fileChooserCallback = filePathCallback;
        try {
            Intent intent = fileChooserParams.createIntent();
            activity.fileChooserLauncher.launch(intent);
            return true;
        } catch (ActivityNotFoundException exception) {
            // Returning false tells the WebView no chooser was shown, and clearing the field stops
            // a later call from answering this callback.
            activity.fileChooserCallback = null;
            return false;
        }
    }
}
