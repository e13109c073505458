/*
 * What a backend factory is given to build a backend: the application context, the wall-clock and
 * uptime time sources, and the backend name.
 */
package app.billing;

import android.content.Context;

import timing.TimeSource;

public final class BackendCreationContext {
    public final Context applicationContext;
    public final TimeSource wallClock;
    public final TimeSource uptimeClock;
    public final String backendName;

    public BackendCreationContext(Context applicationContext, TimeSource wallClock, TimeSource uptimeClock, String backendName) {
        this.applicationContext = applicationContext;
        this.wallClock = wallClock;
        this.uptimeClock = uptimeClock;
        this.backendName = backendName;
    }
}
