/*
 * Builds the vibration effects of the page's haptic feedback.
 */
package webapp;

import android.os.VibrationEffect;

public final class VibrationEffects {
    private VibrationEffects() {
    }

    /** One vibration of the given length at the device's default amplitude. */
    public static VibrationEffect oneShot(long ms) {
        return VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE);
    }
}
