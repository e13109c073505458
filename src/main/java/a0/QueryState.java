/*
 * What BillingListener's reschedule branch works on: the event store to read transport contexts
 * from and the work scheduler to hand them to.
 */
package a0;

public final class QueryState {
    public final Object store;
    public final Object builder;

    public QueryState(Object store, Object builder) {
        this.store = store;
        this.builder = builder;
    }
}
