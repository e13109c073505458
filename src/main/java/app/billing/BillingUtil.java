/*
 * Static helpers: two integer sums seeded by k2.o, a BillingResult factory, and string
 * concatenations that append ints.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;
import com.google.android.gms.internal.play_billing.k2;

public abstract class BillingUtil {
    /**
     * Returns k2.o(i) plus the remaining arguments. Int addition wraps silently on overflow, and
     * mixHash4 does the same with one more term.
     */
    public static int mixHash3(int i, int addend, int offset) {
        return k2.o(i) + addend + offset;
    }

    public static int mixHash4(int i, int addend, int offset, int extra) {
        return k2.o(i) + addend + offset + extra;
    }

    public static BillingResult buildResult(int responseCode, String debugMessage) {
        BillingResult.Builder newBuilder = BillingResult.newBuilder();
        newBuilder.setResponseCode(responseCode);
        newBuilder.setDebugMessage(debugMessage);
        return newBuilder.build();
    }

    public static String appendInt(int value, String prefix) {
        return new StringBuilder(prefix).append(value).toString();
    }

    /**
     * For example, joinParts("v", 3, ".", 7) gives "v3.7".
     */
    public static String joinParts(String prefix, int first, String separator, int second) {
        return new StringBuilder(prefix).append(first).append(separator).append(second).toString();
    }
}
