/*
 * A stand-in for the billing library's internal helper k2: o(value) is the number of bytes the
 * int takes as an unsigned protobuf varint, 1 to 5 (7 value bits a byte).
 */
package com.google.android.gms.internal.play_billing;

public final class k2 {
    public static int o(int value) {
        int bytes = 1;
        while ((value & ~0x7F) != 0) {
            value >>>= 7;
            bytes++;
        }
        return bytes;
    }
}
