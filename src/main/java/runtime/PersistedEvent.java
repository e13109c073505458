/*
 * One event as stored: transport name, optional code, payload, wall-clock and uptime millis, and
 * its metadata map.
 */
package runtime;

import java.util.HashMap;
import java.util.Map;

public final class PersistedEvent {
    public final String transportName;
    public final Integer code;
    public final EncodedPayload payload;
    public final long eventMillis;
    public final long uptimeMillis;
    public final Map metadata;

    public PersistedEvent(String transportName, Integer code, EncodedPayload payload, long eventMillis, long uptimeMillis, Map metadata) {
        this.transportName = transportName;
        this.code = code;
        this.payload = payload;
        this.eventMillis = eventMillis;
        this.uptimeMillis = uptimeMillis;
        this.metadata = metadata;
    }

    // The builder gets its own copy of the metadata, so adding entries leaves this event as it is.
    public EventBuilder toBuilder() {
        EventBuilder builder = new EventBuilder();
        builder.transportName = transportName;
        builder.code = code;
        builder.payload = payload;
        builder.eventMillis = eventMillis;
        builder.uptimeMillis = uptimeMillis;
        builder.metadata = new HashMap<>(metadata);
        return builder;
    }
}
