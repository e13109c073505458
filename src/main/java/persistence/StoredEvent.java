/*
 * An event read back from the store with its row id and transport context.
 */
package persistence;

import runtime.PersistedEvent;
import runtime.TransportContext;

public final class StoredEvent {
    public final long id;
    public final TransportContext transportContext;
    public final PersistedEvent event;

    public StoredEvent(long id, TransportContext transportContext, PersistedEvent event) {
        this.id = id;
        this.transportContext = transportContext;
        this.event = event;
    }
}
