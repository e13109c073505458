/*
 * Configuration for creating transport backends: the context and the two time sources that
 * BackendRegistry hands to each backend factory.
 */
package transport;

import android.content.Context;

import timing.TimeSource;

public final class TransportContextBuilder {
    public final Context context;
    public final TimeSource primaryTimeSource;
    public final TimeSource secondaryTimeSource;

    public TransportContextBuilder(Context context, TimeSource primaryTimeSource, TimeSource secondaryTimeSource) {
        this.context = context;
        this.primaryTimeSource = primaryTimeSource;
        this.secondaryTimeSource = secondaryTimeSource;
    }
}
