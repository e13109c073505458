/*
 * The stores an upload works on: eventStore holds the events, metricsStore the dropped-event
 * counts (both may be the same store).
 */
package upload;

import persistence.SqlEventStore;

public final class EventStoreHolder {
    public final SqlEventStore eventStore;
    public final SqlEventStore metricsStore;

    public EventStoreHolder(SqlEventStore eventStore, SqlEventStore metricsStore) {
        this.eventStore = eventStore;
        this.metricsStore = metricsStore;
    }
}
