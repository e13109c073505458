/*
 * The splash form used on API 31 and later, where the platform itself draws the splash screen; it
 * is installed and held on screen the same way as its h0_2 parent.
 */
package splash;

import androidx.activity.h0_2;

import net.pelrobex.app.MainActivity;

public final class SplashScreenHelper extends h0_2 {
    public SplashScreenHelper(MainActivity activity) {
        super(activity);
    }
}
