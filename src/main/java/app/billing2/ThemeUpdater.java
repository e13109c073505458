/*
 * Applies the light or dark theme to the activity: it picks one background colour, passes the
 * matching style to EdgeToEdge for both the status and navigation bars, and paints the root
 * container and WebView with the same colour. As a Kotlin function reference, it gets the activity
 * from the bound receiver.
 */
package app.billing2;

import android.graphics.Color;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import net.pelrobex.app.MainActivity;

public final class ThemeUpdater extends FunctionReferenceImpl implements Function1 {
  public ThemeUpdater(int arity, Object receiver, Class owner, String name, String signature) {
    super(arity, receiver, owner, name, signature, 0);
  }

  /** The untyped entry point of Function1; callers pass a Boolean. */
  @Override
  public final Object invoke(Object dark) {
    return invoke((Boolean) dark);
  }

  public final Unit invoke(Boolean dark) {
    // The receiver handed to the constructor must be the MainActivity, or this cast fails.
    MainActivity activity = (MainActivity) receiver;
    int backgroundColor = dark ? Color.parseColor("#020617") : Color.parseColor("#F8FAFC");
    SystemBarStyle barStyle;
    if (dark) {
      barStyle = SystemBarStyle.dark(backgroundColor);
    } else {
      // The light style takes the dark colour as its second argument, used as the scrim when the
      // system cannot draw dark bar icons.
      barStyle = SystemBarStyle.light(backgroundColor, Color.parseColor("#020617"));
    }
    EdgeToEdge.enable(activity, barStyle, barStyle);
    activity.rootContainer.setBackgroundColor(backgroundColor);
    // Painting the WebView as well keeps the theme colour behind the page before it draws.
    activity.webView.setBackgroundColor(backgroundColor);
    return Unit.INSTANCE;
  }
}
