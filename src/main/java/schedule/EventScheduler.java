/*
 * Saves events and schedules their upload: the store they go into and the work scheduler that is
 * told about their transport context (EventStoreTask.execute runs the two steps).
 */
package schedule;

import a0.TransportContextBuilder;
import persistence.SqlEventStore;

public final class EventScheduler {
    public final SqlEventStore eventStore;
    public final TransportContextBuilder workScheduler;

    public EventScheduler(SqlEventStore eventStore, TransportContextBuilder workScheduler) {
        this.eventStore = eventStore;
        this.workScheduler = workScheduler;
    }
}
