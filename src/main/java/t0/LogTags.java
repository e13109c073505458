/*
 * Log helpers of the uploader and the billing manager: tagFor prefixes a log tag, error and
 * debugFmt log under it, and resolveType answers the product type of a product id from the
 * manager's cached product details.
 */
package t0;

import android.util.Log;

import com.android.billingclient.api.ProductDetails;

import java.util.Map;

import logging.Logging;

public final class LogTags {
    private LogTags() {
    }

    public static String tagFor(String tag) {
        return Logging.getTag(tag);
    }

    public static void error(String tag, String message, Throwable thrown) {
        Log.e(tagFor(tag), message, thrown);
    }

    public static void debugFmt(String tag, String format, Object arg) {
        String logTag = tagFor(tag);
        if (Log.isLoggable(logTag, Log.DEBUG)) {
            Log.d(logTag, String.format(format, arg));
        }
    }

    /**
     * The cached product's type; an id with no cached details counts as a one-time product
     * ("inapp").
     */
    public static String resolveType(Map cache, String productId) {
        ProductDetails details = (ProductDetails) cache.get(productId);
        return details != null ? details.getProductType() : "inapp";
    }
}
