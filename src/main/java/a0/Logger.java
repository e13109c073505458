/*
 * The store callback that reads every stored transport context (run through
 * SqlEventStore.inTransaction), plus warn, which logs a warning.
 */
package a0;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;

import mapping.PriorityMapping;
import persistence.DatabaseCallback;
import runtime.TransportContext;

/**
 * Each row of transport_contexts becomes one TransportContext, read column by column through the
 * cursor.
 */
public final class Logger implements DatabaseCallback {
    public static void warn(String message) {
        Log.w("TRuntime.Logger", message);
    }

    @Override
    public Object apply(Object database) {
        // The list starts empty, so a table with no rows gives an empty list rather than null.
        ArrayList contexts = new ArrayList<>();
        // Ordering by _id returns contexts in row-id order; the column array fixes the indexes
        // read below: 0 is backend_name, 1 is priority and 2 is extras.
        Cursor cursor = ((SQLiteDatabase) database).query("transport_contexts",
                new String[]{"backend_name", "priority", "extras"}, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                // Extras are stored Base64-encoded.
                byte[] extras = cursor.isNull(2) ? null : Base64.decode(cursor.getString(2), Base64.DEFAULT);
                // The stored priority goes back through PriorityMapping.valueOf, the inverse of
                // the toInt that SqlEventStore.getContextId matches on.
                contexts.add(new TransportContext(cursor.getString(0), extras, PriorityMapping.valueOf(cursor.getInt(1))));
            }
        } finally {
            // Closing in finally releases the cursor even when a row fails to decode; the
            // exception still reaches the caller.
            cursor.close();
        }
        return contexts;
    }
}
