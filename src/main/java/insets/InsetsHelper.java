/*
 * Hands a view's window insets to the given listener and asks for them at once.
 */
package insets;

import android.view.View;

import listeners.SystemBarsPadding;

public final class InsetsHelper {
    public static void apply(View view, SystemBarsPadding listener) {
        view.setOnApplyWindowInsetsListener(listener);
        view.requestApplyInsets();
    }
}
