/*
 * Log helpers of the event store: getTag prefixes a component name, and error logs a formatted
 * message when the tag allows error logging.
 */
package logging;

import android.os.Build;
import android.util.Log;

public final class Logging {
    // Below API 26, Log.isLoggable throws for a tag longer than 23 characters.
    public static String getTag(String name) {
        String tag = "TRuntime." + name;
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O && tag.length() > 23 ? tag.substring(0, 23) : tag;
    }

    public static void error(String name, String format, int arg) {
        String tag = getTag(name);
        if (Log.isLoggable(tag, Log.ERROR)) {
            Log.e(tag, String.format(format, arg));
        }
    }
}
