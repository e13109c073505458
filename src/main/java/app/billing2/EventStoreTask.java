/*
 * Groups the store-side steps for saving, loading and summarizing events with one billing
 * callback, and each entry point reads store, context and event as different types. execute saves
 * an event by running a second instance of type 2 inside the store's transaction, then schedules
 * the event's context. apply type 2 writes the event row, its payload chunks and its metadata;
 * type 3 turns an events cursor into StoredEvent objects in a list the caller supplies; any other
 * type builds client metrics from a dropped-event cursor. onProductDetailsResponse caches one
 * queried product in BillingManager and hands it to the main thread, or reports a purchase error.
 */
package app.billing2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import logging.Logging;
import mapping.PriorityMapping;
import metrics.ClientMetrics;
import metrics.DropReason;
import metrics.DroppedEvent;
import metrics.GlobalMetrics;
import metrics.SourceMetrics;
import metrics.StorageMetrics;
import metrics.TimeWindow;
import persistence.DatabaseCallback;
import persistence.SqlEventStore;
import persistence.StoreConfig;
import persistence.StoredEvent;
import runtime.EncodedPayload;
import runtime.Errors;
import runtime.EventBuilder;
import runtime.MetricsBuilder;
import runtime.PersistedEvent;
import runtime.TransportContext;
import schedule.EventScheduler;
import sync.Task;
import transport.Encoding;
import transport.Priority;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class EventStoreTask implements ProductDetailsResponseListener, Task, DatabaseCallback {

    public final int type;

    public final Object store;
    public final Object context;
    public final Object event;

    /**
     * type is the last argument; the other three fill store, context and event in order, and their
     * meaning depends on the entry point.
     */
    public EventStoreTask(Object store, Object context, Object event, int type) {
        this.type = type;
        this.store = store;
        this.context = context;
        this.event = event;
    }

    @Override
    public Object execute() {
        EventScheduler scheduler = (EventScheduler) this.store;
        TransportContext transportContext = (TransportContext) this.context;
        PersistedEvent persistedEvent = (PersistedEvent) this.event;
        SqlEventStore eventStore = scheduler.eventStore;
        Priority priority = transportContext.priority;
        String transportName = persistedEvent.transportName;
        String backendName = transportContext.backendName;
        String tag = Logging.getTag("SQLiteEventStore");
        // Level 3 is Log.DEBUG, so the message is built only when debug logging is enabled for the
        // tag.
        if (Log.isLoggable(tag, 3)) {
            Log.d(tag, "Storing event with priority=" + priority + ", name=" + transportName + " for destination " + backendName);
        }
        // The new task swaps the last two roles: the event goes into context and the transport
        // context into event, which is the order apply type 2 reads them in.
        eventStore.inTransaction(new EventStoreTask(eventStore, persistedEvent, transportContext, 2));
        // The context is handed to workScheduler only after inTransaction has returned.
        scheduler.workScheduler.schedule(transportContext, 1, false);
        return null;
    }

    @Override
    public Object apply(Object obj) {
        switch (this.type) {
            case 2: {
                // Stores one event, splitting payloads larger than a row allows into event_payloads.
                SqlEventStore eventStore = (SqlEventStore) this.store;
                PersistedEvent persistedEvent = (PersistedEvent) this.context;
                EncodedPayload payload = persistedEvent.payload;
                String transportName = persistedEvent.transportName;
                TransportContext transportContext = (TransportContext) this.event;
                SQLiteDatabase database = (SQLiteDatabase) obj;
                Integer zero = 0;
                // Database size is page_size times page_count; for example, 4096-byte pages times
                // 1000 pages is 4,096,000 bytes.
                long pageCount = eventStore.getDatabase().compileStatement("PRAGMA page_count").simpleQueryForLong();
                long databaseSize = eventStore.getDatabase().compileStatement("PRAGMA page_size").simpleQueryForLong() * pageCount;
                StoreConfig config = eventStore.config;
                Long rowId;
                // At or above maxStorageBytes the event is not written: one CACHE_FULL drop is
                // recorded for its transport name, and -1 is returned instead of a row id.
                if (databaseSize >= config.maxStorageBytes) {
                    eventStore.recordDroppedEvent(1L, DropReason.CACHE_FULL, transportName);
                    rowId = -1L;
                } else {
                    // An existing transport_contexts row is reused. Otherwise a new row is
                    // inserted with next_request_ms 0, the priority as its PriorityMapping
                    // integer, and extras only when they are non-null.
                    Long existingContextId = SqlEventStore.getContextId(database, transportContext);
                    long contextId;
                    if (existingContextId != null) {
                        contextId = existingContextId;
                    } else {
                        ContentValues values = new ContentValues();
                        values.put("backend_name", transportContext.backendName);
                        values.put("priority", Integer.valueOf(PriorityMapping.toInt(transportContext.priority)));
                        values.put("next_request_ms", zero);
                        byte[] extras = transportContext.extras;
                        if (extras != null) {
                            values.put("extras", Base64.encodeToString(extras, Base64.DEFAULT));
                        }
                        contextId = database.insert("transport_contexts", null, values);
                    }
                    int maxBlobSize = config.maxBlobBytesPerRow;
                    byte[] bytes = payload.bytes;
                    // A payload stays in the row when its length is at most maxBlobBytesPerRow.
                    // With a limit of 100, a 100-byte payload stays inline and a 101-byte payload
                    // is split into chunks.
                    boolean inline = bytes.length <= maxBlobSize;
                    ContentValues values = new ContentValues();
                    values.put("context_id", Long.valueOf(contextId));
                    values.put("transport_name", transportName);
                    values.put("timestamp_ms", Long.valueOf(persistedEvent.eventMillis));
                    values.put("uptime_ms", Long.valueOf(persistedEvent.uptimeMillis));
                    values.put("payload_encoding", payload.encoding.name);
                    values.put("code", persistedEvent.code);
                    values.put("num_attempts", zero);
                    values.put("inline", Boolean.valueOf(inline));
                    // A chunked event keeps an empty payload blob in its row, and the inline
                    // column tells readers where to find the bytes.
                    values.put("payload", inline ? bytes : new byte[0]);
                    long insertedId = database.insert("events", null, values);
                    if (!inline) {
                        // Chunks are numbered from 1. For example, 250 bytes with a limit of 100
                        // give ceil(2.5) = 3 chunks covering bytes 0-99, 100-199 and 200-249; the
                        // last one is shorter.
                        int chunkCount = (int) Math.ceil((double) bytes.length / maxBlobSize);
                        for (int sequence = 1; sequence <= chunkCount; sequence++) {
                            byte[] chunk = Arrays.copyOfRange(bytes, (sequence - 1) * maxBlobSize, Math.min(sequence * maxBlobSize, bytes.length));
                            ContentValues chunkValues = new ContentValues();
                            chunkValues.put("event_id", Long.valueOf(insertedId));
                            chunkValues.put("sequence_num", Integer.valueOf(sequence));
                            chunkValues.put("bytes", chunk);
                            // Each chunk references the new event's row id, so the event row must
                            // be inserted before its chunks.
                            database.insert("event_payloads", null, chunkValues);
                        }
                    }
                    // Each metadata entry becomes its own event_metadata row keyed by the event
                    // id; apply in ProductsResponseHandler reads these rows back.
                    for (Iterator iterator = Collections.unmodifiableMap(persistedEvent.metadata).entrySet().iterator(); iterator.hasNext();) {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        ContentValues metadataValues = new ContentValues();
                        metadataValues.put("event_id", Long.valueOf(insertedId));
                        metadataValues.put("name", (String) entry.getKey());
                        metadataValues.put("value", (String) entry.getValue());
                        database.insert("event_metadata", null, metadataValues);
                    }
                    rowId = insertedId;
                }
                return rowId;
            }
            case 3: {
                SqlEventStore eventStore = (SqlEventStore) this.store;
                ArrayList list = (ArrayList) this.context;
                TransportContext transportContext = (TransportContext) this.event;
                // Columns are read by position: 0 id, 1 transport name, 2 timestamp, 3 uptime, 4
                // encoding, 5 inline payload, 6 code, 7 inline flag.
                Cursor cursor = (Cursor) obj;
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    boolean inline = cursor.getInt(7) != 0;
                    EventBuilder builder = new EventBuilder();
                    // Metadata starts empty here; it is attached later from event_metadata rows.
                    builder.metadata = new HashMap<>();
                    String transportName = cursor.getString(1);
                    // A row with a null transport name calls Errors.nullValue and stops the loop,
                    // and events already added stay in the list.
                    if (transportName == null) {
                        Errors.nullValue("Null transportName");
                        break;
                    }
                    builder.transportName = transportName;
                    builder.eventMillis = cursor.getLong(2);
                    builder.uptimeMillis = cursor.getLong(3);
                    if (inline) {
                        String encodingName = cursor.getString(4);
                        // A null encoding name falls back to SqlEventStore.DEFAULT_ENCODING.
                        Encoding encoding = encodingName == null ? SqlEventStore.DEFAULT_ENCODING : new Encoding(encodingName);
                        byte[] blob = cursor.getBlob(5);
                        builder.payload = new EncodedPayload(encoding, blob);
                    } else {
                        String encodingName = cursor.getString(4);
                        Encoding encoding = encodingName == null ? SqlEventStore.DEFAULT_ENCODING : new Encoding(encodingName);
                        // Chunks are read in sequence_num order, so joining them restores the
                        // original byte order.
                        Cursor chunkCursor = eventStore.getDatabase()
                                .query("event_payloads", new String[]{"bytes"}, "event_id = ?",
                                new String[]{String.valueOf(id)}, null, null, "sequence_num");
                        byte[] bytes;
                        try {
                            ArrayList chunks = new ArrayList<>();
                            // The first pass sums the chunk lengths to size the array, and the
                            // second copies each chunk at a running offset. Chunks of 100, 100 and
                            // 50 bytes land at offsets 0, 100 and 200 of a 250-byte array.
                            int totalLength = 0;
                            while (chunkCursor.moveToNext()) {
                                byte[] blob = chunkCursor.getBlob(0);
                                chunks.add(blob);
                                totalLength += blob.length;
                            }
                            bytes = new byte[totalLength];
                            int offset = 0;
                            for (int i = 0; i < chunks.size(); i++) {
                                byte[] chunk = (byte[]) chunks.get(i);
                                System.arraycopy(chunk, 0, bytes, offset, chunk.length);
                                offset += chunk.length;
                            }
                        } finally {
                            chunkCursor.close();
                        }
                        builder.payload = new EncodedPayload(encoding, bytes);
                    }
                    // The code column is optional; a NULL value leaves the builder's code unset.
                    if (!cursor.isNull(6)) {
                        builder.code = cursor.getInt(6);
                    }
                    PersistedEvent persistedEvent = builder.build();
                    // Every event gets the transportContext this task was built with, not one read
                    // from the row. The caller's list is filled in place, and the method returns
                    // null.
                    list.add(new StoredEvent(id, transportContext, persistedEvent));
                }
                return null;
            }
            default: {
                // Collects dropped-event counts per log source plus storage state into client metrics.
                SqlEventStore eventStore = (SqlEventStore) this.store;
                HashMap droppedBySource = (HashMap) this.context;
                MetricsBuilder metricsBuilder = (MetricsBuilder) this.event;
                ArrayList sourceMetrics = (ArrayList) metricsBuilder.sourceMetrics;
                Cursor cursor = (Cursor) obj;
                while (cursor.moveToNext()) {
                    String logSource = cursor.getString(0);
                    // Stored reason codes 1 to 6 map to named reasons. Code 0 and any unknown code
                    // give REASON_UNKNOWN, and an unknown code is also logged.
                    int reasonCode = cursor.getInt(1);
                    DropReason reason = DropReason.REASON_UNKNOWN;
                    if (reasonCode != 0) {
                        if (reasonCode == 1) {
                            reason = DropReason.MESSAGE_TOO_OLD;
                        } else if (reasonCode == 2) {
                            reason = DropReason.CACHE_FULL;
                        } else if (reasonCode == 3) {
                            reason = DropReason.PAYLOAD_TOO_BIG;
                        } else if (reasonCode == 4) {
                            reason = DropReason.MAX_RETRIES_REACHED;
                        } else if (reasonCode == 5) {
                            reason = DropReason.INVALID_PAYLOD;
                        } else if (reasonCode == 6) {
                            reason = DropReason.SERVER_ERROR;
                        } else {
                            Logging.error("SQLiteEventStore",
                                    "%n is not valid. No matched LogEventDropped-Reason found. Treated it as REASON_UNKNOWN",
                                    reasonCode);
                        }
                    }
                    long count = cursor.getLong(2);
                    // Drops are grouped per log source, and each one is appended to any list
                    // already in the supplied map.
                    if (!droppedBySource.containsKey(logSource)) {
                        droppedBySource.put(logSource, new ArrayList<>());
                    }
                    ((List) droppedBySource.get(logSource)).add(new DroppedEvent(count, reason));
                }
                for (Map.Entry entry : (Set<Map.Entry>) droppedBySource.entrySet()) {
                    String logSource = (String) entry.getKey();
                    List dropped = Collections.unmodifiableList((List) entry.getValue());
                    // The builder's list gets one SourceMetrics per log source, holding an
                    // unmodifiable view of its drops.
                    sourceMetrics.add(new SourceMetrics(logSource, dropped));
                }
                long now = eventStore.clock.getTime();
                SQLiteDatabase database = eventStore.getDatabase();
                // last_metrics_upload_ms is read in its own transaction and paired with now from
                // the store's clock to form the window; a last upload of 1000 and now of 5000 give
                // the window 1000 to 5000.
                database.beginTransaction();
                TimeWindow timeWindow;
                try {
                    Cursor stateCursor = database.rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state LIMIT 1",
                            new String[0]);
                    try {
                        stateCursor.moveToNext();
                        long lastUpload = stateCursor.getLong(0);
                        timeWindow = new TimeWindow(lastUpload, now);
                    } finally {
                        stateCursor.close();
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                metricsBuilder.window = timeWindow;
                long pageCount = eventStore.getDatabase().compileStatement("PRAGMA page_count").simpleQueryForLong();
                long databaseSize = eventStore.getDatabase().compileStatement("PRAGMA page_size").simpleQueryForLong() * pageCount;
                // The size is computed as in type 2 and compared with
                // StoreConfig.DEFAULT.maxStorageBytes.
                long maxStorage = StoreConfig.DEFAULT.maxStorageBytes;
                StorageMetrics storageMetrics = new StorageMetrics(databaseSize, maxStorage);
                metricsBuilder.globalMetrics = new GlobalMetrics(storageMetrics);
                metricsBuilder.appNamespace = (String) eventStore.packageName.get();
                // The result combines the window, an unmodifiable view of the source list, the
                // global storage metrics and the app namespace taken from packageName.
                return new ClientMetrics((TimeWindow) metricsBuilder.window, Collections.unmodifiableList(sourceMetrics), (GlobalMetrics) metricsBuilder.globalMetrics, (String) metricsBuilder.appNamespace);
            }
        }
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
        try {
            BillingManager billingManager = (BillingManager) this.store;
            String productId = (String) this.context;
            String purchaseParam = (String) this.event;
            List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
            // Only the first returned product is used; an empty list gives null, which takes the
            // failure path.
            ProductDetails productDetails = (ProductDetails) CollectionsKt.firstOrNull(productDetailsList);
            if (billingResult.getResponseCode() == 0 && productDetails != null) {
                billingManager.cache.put(productDetails.getProductId(), productDetails);
                // On success the product is cached by id, and a BillingTask of action 1
                // carrying the purchase parameter runs on the main thread.
                billingManager.runOnMainThread(new BillingTask(billingManager, productDetails, purchaseParam, 1));
                return;
            }
            String debugMessage = billingResult.getDebugMessage();
            if (StringsKt.isBlank(debugMessage)) {
                // Without a debug message the error names the product; productId pro gives Product
                // 'pro' is not available in Google Play yet.
                debugMessage = "Product '" + productId + "' is not available in Google Play yet.";
            }
            // The same message fills both debugMessage and error, and the result goes to
            // emitPurchase rather than to an event dispatch.
            JSONObject error = new JSONObject().put("status", "ERROR").put("ok", false).put("productId", productId).put("responseCode", billingResult.getResponseCode()).put("debugMessage", debugMessage).put("error", debugMessage);
            billingManager.emitPurchase(error);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
