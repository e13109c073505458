/*
 * Shared callback for the activity's launchers plus the splash screen's keep-on-screen condition,
 * which holds until the activity sets contentReady. For kind 1, an ActivityResult's URIs answer
 * the pending file chooser. For any other kind, a Boolean grants or denies the pending WebView
 * permission request.
 */
package app.billing2;

import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import androidx.core.splashscreen.SplashScreen;

import net.pelrobex.app.MainActivity;

public final class WebCallback implements SplashScreen.KeepOnScreenCondition, ActivityResultCallback {
    public final int kind;
    public final MainActivity activity;

    public WebCallback(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public boolean shouldKeepOnScreen() {
        return !this.activity.contentReady;
    }

    @Override
    public void onActivityResult(Object obj) {
        switch (this.kind) {
            case 1:
                ActivityResult activityResult = (ActivityResult) obj;
                int i = MainActivity.INITIAL_STATE;
                activityResult.getClass();
                MainActivity mainActivity = this.activity;
                ValueCallback valueCallback = mainActivity.fileChooserCallback;
                if (valueCallback != null) {
                    // The field is cleared before delivery, so a later result finds null and is
                    // ignored instead of answering the same callback twice.
                    mainActivity.fileChooserCallback = null;
                    valueCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(activityResult.getResultCode(), activityResult.getData()));
                    return;
                }
                return;
            default:
                boolean granted = ((Boolean) obj).booleanValue();
                // If no request is pending, the result is dropped.
                PermissionRequest permissionRequest = this.activity.permissionRequest;
                if (permissionRequest != null) {
                    // Same single-use pattern: the pending request is detached first. Then either
                    // every resource it asked for is granted, or the whole request is denied.
                    this.activity.permissionRequest = null;
                    if (granted) {
                        permissionRequest.grant(permissionRequest.getResources());
                        return;
                    } else {
                        permissionRequest.deny();
                        return;
                    }
                }
                return;
        }
    }
}
