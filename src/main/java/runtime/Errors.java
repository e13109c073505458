/*
 * Reports a required value that is missing. nullValue logs the message and returns; the caller
 * then stops its loop or returns null.
 */
package runtime;

import android.util.Log;

public final class Errors {
    public static void nullValue(String message) {
        Log.e("TRuntime.Errors", message);
    }
}
