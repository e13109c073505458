/*
 * Work run against the event store's database: apply receives the SQLiteDatabase (inside
 * SqlEventStore.inTransaction) or a Cursor, depending on the caller, and returns its result.
 */
package persistence;

public interface DatabaseCallback {
    Object apply(Object databaseOrCursor);
}
