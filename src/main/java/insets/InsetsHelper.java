/*
 * Hands a view's window insets to the given listener and asks for them at once.
 */
package insets;

import android.view.View;

import listeners.Logger;

public final class InsetsHelper {
    public static void apply(View view, Logger listener) {
        view.setOnApplyWindowInsetsListener(listener);
        view.requestApplyInsets();
    }
}
