/*
 * Log helpers of the event store: getTag prefixes a component name, and error logs a formatted
 * message when the tag allows error logging.
 */
package logging;

import android.util.Log;

public final class Logging {
    public static String getTag(String name) {
        return "TRuntime." + name;
    }

    public static void error(String name, String format, int arg) {
        String tag = getTag(name);
        if (Log.isLoggable(tag, Log.ERROR)) {
            Log.e(tag, String.format(format, arg));
        }
    }
}
