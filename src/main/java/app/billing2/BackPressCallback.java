/*
 * Handles the string result of a back-press check. Unless the result is exactly "true", it goes
 * back in WebView history, returns from a dashboard subpage to the dashboard, or exits on a second
 * press within two seconds.
 */
package app.billing2;

import android.net.Uri;
import android.os.SystemClock;
import android.webkit.ValueCallback;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import kotlin.text.StringsKt;
import net.pelrobex.app.MainActivity;
import net.pelrobex.app.R;

public final class BackPressCallback implements ValueCallback<String> {
  public final OnBackPressedCallback backCallback;
  public final MainActivity activity;

  public BackPressCallback(OnBackPressedCallback backCallback, MainActivity activity) {
    this.backCallback = backCallback;
    this.activity = activity;
  }

  @Override
  public final void onReceiveValue(String value) {
    // Exactly "true" means the back press was already handled, so nothing more happens.
    if ("true".equals(value)) return;
    String path;
    try {
      String url = this.activity.webView.getUrl();
      path = Uri.parse(url == null ? "" : url).getPath();
      if (path == null) path = "";
    } catch (Throwable throwable) {
      path = "";
    }
    // Trimming trailing slashes makes "/dashboard/" equal "/dashboard"; "/dashboard/settings/"
    // becomes "/dashboard/settings", which counts as inside.
    path = StringsKt.trimEnd(path, '/');
    boolean insideDashboard = path.startsWith("/dashboard/") && !path.equals("/dashboard");
    // History is never popped from the dashboard or login pages, so back from those never returns
    // to an earlier page.
    if (this.activity.webView.canGoBack()
        && !path.equals("/dashboard")
        && !path.equals("/login")) {
      this.activity.webView.goBack();
      return;
    }
    if (insideDashboard) {
      String normalizedBase = StringsKt.trimEnd("https://learnsite.example", '/');
      this.activity.loadUrl(normalizedBase + "/dashboard");
      return;
    }
    long now = SystemClock.elapsedRealtime();
    if (now - this.activity.lastEventTime < 2000L) {
      // Let the dispatcher fall through to the default back action.
      backCallback.setEnabled(false);
      this.activity.getOnBackPressedDispatcher().onBackPressed();
      backCallback.setEnabled(true);
      return;
    }
    // A first press, or one more than 2000 ms after the previous press, only records the time and
    // shows the hint.
    this.activity.lastEventTime = now;
    Toast.makeText(this.activity, this.activity.getString(R.string.back_press_exit_hint), Toast.LENGTH_SHORT).show();
  }
}
