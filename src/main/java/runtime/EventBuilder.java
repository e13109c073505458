/*
 * Builds a PersistedEvent field by field; metadata must be set (or come from toBuilder) before
 * addMetadata is called.
 */
package runtime;

import java.util.Map;

public final class EventBuilder {
    public String transportName;
    public Integer code;
    public EncodedPayload payload;
    public long eventMillis;
    public long uptimeMillis;
    public Map metadata;

    public EventBuilder addMetadata(String name, String value) {
        metadata.put(name, value);
        return this;
    }

    public PersistedEvent build() {
        return new PersistedEvent(transportName, code, payload, eventMillis, uptimeMillis, metadata);
    }
}
