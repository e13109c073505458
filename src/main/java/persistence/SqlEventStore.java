/*
 * SQLite store of transport events. The open helper creates the six tables the store's SQL names:
 * transport_contexts, events (payloads up to StoreConfig.maxBlobBytesPerRow inline), event_payloads
 * (the ordered chunks of larger payloads), event_metadata, log_event_dropped (a count per log
 * source and reason) and global_log_event_state (one row holding the last metrics upload time).
 * Deleting an event deletes its chunks and metadata with it.
 */
package persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Iterator;

import app.billing2.EventStoreTask;
import inject.ValueProvider;
import mapping.PriorityMapping;
import metrics.DropReason;
import runtime.TransportContext;
import timing.TimeSource;
import transport.Encoding;

public final class SqlEventStore {
    public static final Encoding DEFAULT_ENCODING = new Encoding("proto");
    public final TimeSource clock;
    public final StoreConfig config;
    /**
     * Held as a provider rather than a string, so the package name is produced only when get() is
     * called.
     */
    public final ValueProvider packageName;
    public final SQLiteOpenHelper helper;

    /**
     * A null databaseName keeps the store in memory.
     */
    public SqlEventStore(Context context, String databaseName, final TimeSource clock, StoreConfig config, ValueProvider packageName) {
        this.clock = clock;
        this.config = config;
        this.packageName = packageName;
        // The database version is 1 and onUpgrade is empty, so the tables exist only as onCreate
        // makes them and no migration code runs.
        this.helper = new SQLiteOpenHelper(context, databaseName, null, 1) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                // SQLite enforces foreign keys per connection only when they are enabled.
                // onConfigure runs each time the database opens, which is what lets the ON DELETE
                // CASCADE clauses below take effect.
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL,"
                        + " priority INTEGER NOT NULL, next_request_ms INTEGER NOT NULL, extras TEXT)");
                // Each event references its context, so deleting a context cascades to its events
                // and from there to their chunks and metadata.
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL,"
                        + " transport_name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL, uptime_ms INTEGER NOT NULL,"
                        + " payload_encoding TEXT, payload BLOB NOT NULL, code INTEGER, num_attempts INTEGER NOT NULL,"
                        + " inline BOOLEAN NOT NULL DEFAULT 1,"
                        + " FOREIGN KEY (context_id) REFERENCES transport_contexts(_id) ON DELETE CASCADE)");
                // The composite key allows one chunk per sequence number of an event, so a
                // position cannot be stored twice.
                db.execSQL("CREATE TABLE event_payloads (event_id INTEGER NOT NULL, sequence_num INTEGER NOT NULL,"
                        + " bytes BLOB NOT NULL, PRIMARY KEY (event_id, sequence_num),"
                        + " FOREIGN KEY (event_id) REFERENCES events(_id) ON DELETE CASCADE)");
                db.execSQL("CREATE TABLE event_metadata (_id INTEGER PRIMARY KEY, event_id INTEGER NOT NULL,"
                        + " name TEXT NOT NULL, value TEXT NOT NULL,"
                        + " FOREIGN KEY (event_id) REFERENCES events(_id) ON DELETE CASCADE)");
                // The (log_source, reason) key keeps a single counter row per pair.
                // recordDroppedEvent depends on this when it tries an update before an insert.
                db.execSQL("CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL,"
                        + " events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))");
                // The table has no key; its one row is inserted right below, with the current
                // clock time.
                db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER NOT NULL)");
                // The metrics window starts when the store is created.
                db.execSQL("INSERT INTO global_log_event_state VALUES (?)", new Object[]{clock.getTime()});
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * getWritableDatabase opens the database on first use, running onConfigure and, for a new
     * database, onCreate. Later calls return the connection that is already open.
     */
    public SQLiteDatabase getDatabase() {
        return helper.getWritableDatabase();
    }

    /**
     * Runs callback with the database in one transaction and returns its result; an exception rolls
     * everything back.
     */
    public Object inTransaction(DatabaseCallback callback) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            // If apply throws, setTransactionSuccessful is skipped, so endTransaction in finally
            // rolls back all of the callback's writes and the exception propagates.
            Object result = callback.apply(db);
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Loads at most limit events of the context, reading the columns in the order EventStoreTask
     * type 3 expects; a context with no row gives an empty list.
     */
    public ArrayList loadEvents(SQLiteDatabase db, TransportContext context, int limit) {
        ArrayList list = new ArrayList<>();
        // Contexts are looked up by their values, not by id. A context with no row returns an
        // empty list without querying events.
        Long contextId = getContextId(db, context);
        if (contextId == null) {
            return list;
        }
        // Ordering by _id with the limit passed as text returns the smallest ids first. For
        // example, a limit of 200 (StoreConfig.DEFAULT.loadBatchSize) gives at most the 200
        // lowest-numbered rows of the context.
        Cursor cursor = db.query("events",
                new String[]{"_id", "transport_name", "timestamp_ms", "uptime_ms", "payload_encoding", "payload", "code", "inline"},
                "context_id = ?", new String[]{contextId.toString()}, null, null, "_id", String.valueOf(limit));
        try {
            // EventStoreTask fills the list from the cursor. Closing in finally frees the cursor
            // even when reading a row fails.
            new EventStoreTask(this, list, context, 3).apply(cursor);
        } finally {
            cursor.close();
        }
        return list;
    }

    public static Long getContextId(SQLiteDatabase db, TransportContext context) {
        // The trailing space lets either IS NULL or = ? be appended. SQL = never matches NULL, so
        // null extras need IS NULL and one argument fewer.
        String selection = "backend_name = ? AND priority = ? AND extras ";
        String[] args;
        if (context.extras == null) {
            selection += "IS NULL";
            args = new String[]{context.backendName, String.valueOf(PriorityMapping.toInt(context.priority))};
        } else {
            selection += "= ?";
            // Extras are compared as Base64.DEFAULT text, the same form Logger decodes when it
            // reads contexts. Matching depends on rows having been written with that same
            // encoding.
            args = new String[]{context.backendName, String.valueOf(PriorityMapping.toInt(context.priority)),
                    Base64.encodeToString(context.extras, Base64.DEFAULT)};
        }
        Cursor cursor = db.query("transport_contexts", new String[]{"_id"}, selection, args, null, null, null);
        try {
            // Only the first matching row is used; when none matches, the result is null.
            return cursor.moveToNext() ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Ids 1, 2 and 3 give "(1,2,3)".
     */
    public static String toIdList(Iterable ids) {
        // An empty iterable gives "()".
        StringBuilder builder = new StringBuilder("(");
        for (Iterator iterator = ids.iterator(); iterator.hasNext();) {
            builder.append(iterator.next());
            if (iterator.hasNext()) {
                builder.append(',');
            }
        }
        return builder.append(')').toString();
    }

    /**
     * Adds count to the drops recorded for the log source and reason.
     */
    public void recordDroppedEvent(long count, DropReason reason, String logSource) {
        // The update and the insert run in one transaction. The UPDATE adds count to an existing
        // (log_source, reason) row; if it changes no row, a new row starting at count is inserted.
        // For example, recording 3 and then 2 CACHE_FULL drops for one source leaves a single row
        // with reason 2 and count 5.
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            SQLiteStatement update = db.compileStatement("UPDATE log_event_dropped SET events_dropped_count ="
                    + " events_dropped_count + ? WHERE log_source = ? AND reason = ?");
            update.bindLong(1, count);
            update.bindString(2, logSource);
            // The reason is stored as its ordinal, and the insert below uses the same value so
            // that later updates find the row.
            update.bindLong(3, reason.ordinal());
            if (update.executeUpdateDelete() == 0) {
                ContentValues values = new ContentValues();
                values.put("log_source", logSource);
                values.put("reason", reason.ordinal());
                values.put("events_dropped_count", count);
                db.insert("log_event_dropped", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
