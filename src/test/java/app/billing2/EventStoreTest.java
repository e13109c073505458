/*
 * Exercises the SQLite event store end to end under Robolectric. It covers saving events with
 * their transport context, payload chunks and metadata, loading a batch, deleting by id, counting
 * and clearing dropped events, and rescheduling stored contexts. Each test builds its own store
 * through store(), whose clock reads now[0], so a test moves time by writing that slot. save()
 * runs the save task inside inTransaction and returns the new event id. query() reads single
 * values straight from the database to check the rows written.
 */
package app.billing2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import a0.QueryState;
import a0.TransportContextBuilder;
import logging.Logging;
import metrics.ClientMetrics;
import metrics.DropReason;
import metrics.DroppedEvent;
import metrics.SourceMetrics;
import persistence.SqlEventStore;
import persistence.StoreConfig;
import persistence.StoredEvent;
import runtime.EncodedPayload;
import runtime.MetricsBuilder;
import runtime.PersistedEvent;
import runtime.TransportContext;
import schedule.EventScheduler;
import t0.LogTags;
import transport.Encoding;
import transport.Priority;
import upload.EventStoreHolder;

@RunWith(RobolectricTestRunner.class)
public class EventStoreTest {
    /**
     * Shared mutable clock: the store's time source reads now[0] on each call, so the metrics test
     * can set it to 5000 and then 7000 and see those values in the window and the upload
     * timestamp.
     */
    final long[] now = {1000};
    final TransportContext ctx = new TransportContext("cct", new byte[]{1, 2}, Priority.DEFAULT);
    /**
     * Same backend name and extras as ctx but a different priority, so batch loading can tell the
     * two contexts apart.
     */
    final TransportContext low = new TransportContext("cct", new byte[]{1, 2}, Priority.VERY_LOW);

    /**
     * maxBytes caps storage (1 lets no event fit) and batch caps how many events one load returns;
     * the namespace supplier feeds ClientMetrics.appNamespace.
     */
    SqlEventStore store(long maxBytes, int batch) {
        return new SqlEventStore(RuntimeEnvironment.getApplication(), null, () -> now[0],
                new StoreConfig(maxBytes, 10, batch), () -> "net.pelrobex.app");
    }

    static PersistedEvent event(String name, int size, Map metadata) {
        // Byte i holds i, so chunks reassembled in the wrong order would fail the array
        // comparison.
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) i;
        }
        return new PersistedEvent(name, 7, new EncodedPayload(new Encoding("json"), bytes), 100L, 20L, metadata);
    }

    static long save(SqlEventStore s, TransportContext c, PersistedEvent e) {
        // Action 2 saves the event; the result is the new row id, or -1 when the store has no
        // room.
        return (Long) s.inTransaction(new EventStoreTask(s, e, c, 2));
    }

    static String query(SqlEventStore s, String sql) {
        return DatabaseUtils.stringForQuery(s.getDatabase(), sql, null);
    }

    @Test
    public void logTagsFitTwentyThreeCharactersBelowApi26() {
        // Below API 26 the tag is cut to 23 characters: "TRuntime." takes 9, leaving 14 characters
        // of the name, e.g. "SQLiteEventSto".
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        assertEquals("TRuntime.SQLiteEventSto", Logging.getTag("SQLiteEventStore"));
        assertEquals("TRuntime.CctTransportBa", LogTags.tagFor("CctTransportBackend"));
    }

    @Test
    public void storesEventWithContextChunksAndMetadata() {
        SqlEventStore s = store(1 << 30, 200);
        // The 10-byte payload stays inline. The 25-byte one is stored as rows of 10, 10 and 5
        // bytes numbered from 1, and both events share one context row.
        long inline = save(s, ctx, event("a", 10, Collections.singletonMap("k", "v")));
        long chunked = save(s, ctx, event("b", 25, new HashMap()));
        assertEquals("1", query(s, "SELECT count(*) FROM transport_contexts"));
        assertEquals("1,0", query(s, "SELECT group_concat(inline) FROM events"));
        assertEquals("1:10,2:10,3:5", query(s, "SELECT group_concat(sequence_num || ':' || length(bytes)) FROM"
                + " (SELECT * FROM event_payloads WHERE event_id = " + chunked + " ORDER BY sequence_num)"));
        assertEquals("k=v", query(s, "SELECT name || '=' || value FROM event_metadata WHERE event_id = " + inline));

        SqlEventStore full = store(1, 200);
        // With a 1-byte cap nothing fits: no event row is written, and a drop for log source a is
        // counted with reason 2, which the metrics test maps to CACHE_FULL.
        assertEquals(-1L, save(full, ctx, event("a", 1, new HashMap())));
        assertEquals("0", query(full, "SELECT count(*) FROM events"));
        assertEquals("a:2:1", query(full, "SELECT log_source || ':' || reason || ':' || events_dropped_count FROM log_event_dropped"));
    }

    @Test
    public void loadsBatchOfContextThenOtherPriorities() {
        SqlEventStore s = store(1 << 30, 3);
        save(s, low, event("low1", 1, new HashMap()));
        save(s, ctx, event("a", 25, Collections.singletonMap("k", "v")));
        save(s, new TransportContext("other", null, Priority.VERY_LOW), event("x", 1, new HashMap()));
        save(s, ctx, event("b", 1, new HashMap()));
        save(s, low, event("low2", 1, new HashMap()));
        // Action 0 loads up to 3 events. It takes the events of ctx first, in insert order (a, b),
        // then other priorities of the same backend name. So low1 fills the last slot, low2 falls
        // past the limit, and the "other" backend is never picked.
        List<StoredEvent> batch = (List<StoredEvent>) s.inTransaction(new ProductsResponseHandler(0, s, ctx));
        assertEquals(3, batch.size());
        assertEquals("a", batch.get(0).event.transportName);
        assertArrayEquals(event("a", 25, null).payload.bytes, batch.get(0).event.payload.bytes);
        assertEquals(Collections.singletonMap("k", "v"), batch.get(0).event.metadata);
        assertEquals("b", batch.get(1).event.transportName);
        assertEquals("low1", batch.get(2).event.transportName);
        assertEquals(low, batch.get(2).transportContext);
    }

    @Test
    public void savesAndSchedulesWithAttemptOne() {
        SqlEventStore s = store(1 << 30, 200);
        TransportContextBuilder scheduler = new TransportContextBuilder();
        // Action 0 saves the event and then tells the scheduler about ctx with attempt 1.
        new EventStoreTask(new EventScheduler(s, scheduler), ctx, event("a", 1, new HashMap()), 0).execute();
        assertEquals("a", query(s, "SELECT transport_name FROM events"));
        assertEquals(Collections.singletonMap(ctx, 1), scheduler.scheduled);
    }

    @Test
    public void deletesEventsById() {
        SqlEventStore s = store(1 << 30, 200);
        long gone = save(s, ctx, event("a", 25, Collections.singletonMap("k", "v")));
        save(s, ctx, event("b", 1, new HashMap()));
        // Deleting a's id also removes its payload chunks and metadata rows; b had none, so both
        // tables end up empty.
        new ProductsResponseHandler(1, new EventStoreHolder(s, s), Arrays.asList(gone)).execute();
        assertEquals("b", query(s, "SELECT group_concat(transport_name) FROM events"));
        assertEquals("0", query(s, "SELECT (SELECT count(*) FROM event_payloads) + (SELECT count(*) FROM event_metadata)"));
        // No store is reached for an empty id list.
        assertNull(new ProductsResponseHandler(1, new EventStoreHolder(null, null), Collections.emptyList()).execute());
    }

    @Test
    public void countsReportsAndClearsDroppedEvents() {
        SqlEventStore s = store(1 << 30, 200);
        EventStoreHolder holder = new EventStoreHolder(s, s);
        // The two drops for "src" add up to one row of 5, reported below under INVALID_PAYLOD.
        new ProductsResponseHandler(0, holder, new HashMap(Collections.singletonMap("src", 3))).execute();
        new ProductsResponseHandler(0, holder, new HashMap(Collections.singletonMap("src", 2))).execute();
        SQLiteDatabase db = s.getDatabase();
        // Seven raw rows for source x cover each reason code; ordered by code, 1 to 6 and 9 come
        // out as the seven reason names asserted below.
        for (int code : new int[]{1, 2, 3, 4, 5, 6, 9}) {
            db.execSQL("INSERT INTO log_event_dropped VALUES ('x', ?, 1)", new Object[]{code});
        }
        now[0] = 5000;
        ClientMetrics metrics = (ClientMetrics) new EventStoreTask(s, new HashMap(), new MetricsBuilder(), 0)
                .apply(db.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped ORDER BY reason", null));
        // The window runs from 1000, the clock's value before it was moved, to the current 5000.
        assertEquals(1000, metrics.window.startMillis);
        assertEquals(5000, metrics.window.endMillis);
        // The reported cap is StoreConfig.DEFAULT's, not the 1 << 30 this store was built with,
        // and current bytes are page count times page size.
        assertEquals(StoreConfig.DEFAULT.maxStorageBytes, metrics.globalMetrics.storageMetrics.maxBytes);
        assertEquals(Long.parseLong(query(s, "SELECT page_count * page_size FROM pragma_page_count, pragma_page_size")),
                metrics.globalMetrics.storageMetrics.currentBytes);
        assertEquals("net.pelrobex.app", metrics.appNamespace);
        StringBuilder seen = new StringBuilder();
        for (Object source : metrics.sourceMetrics) {
            seen.append(((SourceMetrics) source).logSource);
            for (Object dropped : ((SourceMetrics) source).dropped) {
                seen.append(' ').append(((DroppedEvent) dropped).reason).append('=').append(((DroppedEvent) dropped).count);
            }
            seen.append(';');
        }
        assertEquals(2, metrics.sourceMetrics.size());
        String text = seen.toString();
        assertEquals(true, text.contains("src INVALID_PAYLOD=5;"));
        assertEquals(true, text.contains("x MESSAGE_TOO_OLD=1 CACHE_FULL=1 PAYLOAD_TOO_BIG=1 MAX_RETRIES_REACHED=1"
                + " INVALID_PAYLOD=1 SERVER_ERROR=1 REASON_UNKNOWN=1;"));

        now[0] = 7000;
        // Action 1 empties log_event_dropped and stamps last_metrics_upload_ms with the clock
        // value, 7000.
        new BillingListener(1, holder).execute();
        assertEquals("0", query(s, "SELECT count(*) FROM log_event_dropped"));
        assertEquals("7000", query(s, "SELECT last_metrics_upload_ms FROM global_log_event_state"));
    }

    @Test
    public void reschedulesEveryStoredContext() {
        SqlEventStore s = store(1 << 30, 200);
        TransportContext plain = new TransportContext("cct", null, Priority.HIGHEST);
        save(s, ctx, event("a", 1, new HashMap()));
        save(s, plain, event("b", 1, new HashMap()));
        TransportContextBuilder scheduler = new TransportContextBuilder();
        // Every stored context is scheduled once with attempt 1, in the order the contexts were
        // first saved; plain differs from ctx in extras and priority.
        new BillingListener(0, new QueryState(s, scheduler)).execute();
        assertEquals(Arrays.asList(ctx, plain), Arrays.asList(scheduler.scheduled.keySet().toArray()));
        assertEquals(Arrays.asList(1, 1), Arrays.asList(scheduler.scheduled.values().toArray()));
    }
}
