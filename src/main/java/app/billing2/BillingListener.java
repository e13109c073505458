/*
 * Bundles four separate behaviours in one class: execute() picks its work by kind, and the other
 * methods are chosen by which interface a caller uses. As a Billing Library
 * PurchasesUpdatedListener it routes purchase updates to a BillingManager. execute() either clears
 * dropped-event metrics in one transaction or reschedules stored events. sendRequest() POSTs a
 * gzipped JSON log request and maps the HTTP outcome to a BackendResponse. invoke() finds the
 * earliest of several strings in a text. Each path casts owner to a different type, so an instance
 * only works for the methods that match the owner it was built with.
 */
package app.billing2;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import a0.Logger;
import a0.QueryState;
import a0.TransportContextBuilder;
import a2.ClientListener;
import app.schema.EncodingException;
import d1.JsonConfig;
import d1.JsonWriter;
import kotlin.Pair;
import kotlin.jvm.functions.Function2;
import kotlin.ranges.IntProgression;
import kotlin.text.StringsKt;
import persistence.SqlEventStore;
import runtime.TransportContext;
import sync.Task;
import t0.LogTags;
import upload.EventStoreHolder;
import y.BackendResponse;
import y.HttpUploader;
import z.LogRequest;
import z.ResponseParser;

public final class BillingListener implements PurchasesUpdatedListener, Task, Function2 {

    /**
     * Selects the branch of execute(): 1 clears metrics, and any other value reschedules events; no
     * other method reads it.
     */
    public final int kind;
    /**
     * Untyped target that each method casts to what it needs: EventStoreHolder or QueryState in
     * execute(), HttpUploader in sendRequest(), BillingManager in onPurchasesUpdated() and a List of
     * String in invoke(); a mismatched owner fails with ClassCastException.
     */
    public final Object owner;

    public BillingListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    /**
     * Runs the branch chosen by kind and always returns null.
     */
    @Override
    public Object execute() {
        switch (kind) {
            case 1: {
                EventStoreHolder holder = (EventStoreHolder) owner;
                SqlEventStore store = holder.eventStore;

                SQLiteDatabase db = store.getDatabase();
                // Both statements share one transaction, so the dropped-event rows and the upload
                // timestamp change together or not at all.
                db.beginTransaction();

                try {
                    // 1. Delete dropped event metrics
                    db.compileStatement("DELETE FROM log_event_dropped")
                            .execute();

                    // 2. Update last metrics upload ms
                    db.compileStatement(
                            "UPDATE global_log_event_state SET last_metrics_upload_ms="
                                    + store.clock.getTime()
                    ).execute();

                    // Must come before endTransaction; if either statement throws, this is skipped
                    // and endTransaction in the finally rolls both changes back.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                return null;
            }

            default: {
                QueryState queryState = (QueryState) owner;
                // Hands every TransportContext returned by the store to the builder, one schedule
                // call each; an empty result schedules nothing.
                for (TransportContext context
                        : (Iterable<TransportContext>) ((SqlEventStore) queryState.store).inTransaction(new Logger())) {
                    TransportContextBuilder builder = (TransportContextBuilder) queryState.builder;

                    builder.schedule(context, 1, false);
                }

                return null;
            }
        }
    }

    /**
     * Returns a BackendResponse of (status code, redirect URL or null, wait in milliseconds), and
     * only a 200 reply yields a wait parsed from the body. Failures after the body is written,
     * such as reading the status, propagate as IOException.
     */
    public BackendResponse sendRequest(TransportContextBuilder builder) throws IOException {
        HttpUploader backend = (HttpUploader) owner;

        URL url = (URL) builder.url;
        String logTag = LogTags.tagFor("CctTransportBackend");
        if (Log.isLoggable(logTag, 4)) {
            Log.i(logTag, String.format("Making request to: %s", url));
        }

        // openConnection does not connect yet; the connection is opened by getOutputStream below,
        // which is why connect failures are caught around the write.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(backend.readTimeout);
        connection.setDoOutput(true);

        // Redirects are not followed here; 301, 302 and 307 are handed back to the caller with the
        // Location URL instead.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("User-Agent", "datatransport/3.1.8 android/");
        // The body is gzip-compressed JSON, matching the GZIPOutputStream used below.
        connection.setRequestProperty("Content-Encoding", "gzip");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept-Encoding", "gzip");

        String apiKey = (String) builder.apiKey;
        // The key header is sent only when the builder carries a non-null key.
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey);
        }

        try {
            try (OutputStream outputStream = connection.getOutputStream()) {
                // Closing the GZIPOutputStream at the end of this block writes the gzip trailer,
                // so the body is complete before the response is read.
                try (OutputStream gzipOutputStream = new GZIPOutputStream(outputStream)) {
                    LogRequest request = (LogRequest) builder.payload;

                    ClientListener client = backend.encoder;

                    OutputStreamWriter outputStreamWriter =
                            new OutputStreamWriter(gzipOutputStream);
                    BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);

                    JsonConfig config = (JsonConfig) client.owner;

                    JsonWriter jsonWriter = new JsonWriter(
                            bufferedWriter,
                            config.ignoreNulls,
                            config.indent,
                            config.sortKeys,
                            config.strictMode
                    );
                    jsonWriter.encode(request);
                    jsonWriter.finish();
                    // The writers wrapping the gzip stream are never closed, so this flush is what
                    // pushes buffered characters into it before it closes; without it the body
                    // could be cut short.
                    jsonWriter.writer.flush();
                }
            }
        } catch (ConnectException | UnknownHostException e) {
            // ConnectException and UnknownHostException are caught before the wider IOException,
            // so an unreachable or unresolvable host reports 500 and any other write or encoding
            // failure reports 400.
            LogTags.error(
                    "CctTransportBackend",
                    "Couldn't open connection, returning with 500",
                    e
            );
            return new BackendResponse(500, null, 0L);
        } catch (EncodingException | IOException e) {
            LogTags.error(
                    "CctTransportBackend",
                    "Couldn't encode request, returning with 400",
                    e
            );
            return new BackendResponse(400, null, 0L);
        }

        // Blocks until the server replies; the status is logged at info level only when the tag
        // allows it.
        int responseCode = connection.getResponseCode();
        Integer code = responseCode;
        String statusTag = LogTags.tagFor("CctTransportBackend");
        if (Log.isLoggable(statusTag, 4)) {
            Log.i(statusTag, String.format("Status Code: %d", code));
        }

        String contentType = connection.getHeaderField("Content-Type");
        LogTags.debugFmt("CctTransportBackend", "Content-Type: %s", contentType);

        String contentEncoding = connection.getHeaderField("Content-Encoding");
        LogTags.debugFmt("CctTransportBackend", "Content-Encoding: %s", contentEncoding);

        // Redirect statuses return the Location header as a URL with no wait, for example (302,
        // location, 0), for the caller to use.
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            String location = connection.getHeaderField("Location");
            return new BackendResponse(responseCode, new URL(location), 0L);
        }

        // Any other non-200 status, for example 503, returns (503, null, 0) without reading the
        // body.
        if (responseCode != 200) {
            return new BackendResponse(responseCode, null, 0L);
        }

        try (InputStream inputStream = connection.getInputStream()) {
            // The reply is unzipped only when its Content-Encoding header is exactly gzip;
            // otherwise the raw stream is read.
            try (InputStream stream =
                         "gzip".equals(connection.getHeaderField("Content-Encoding"))
                                 ? new GZIPInputStream(inputStream)
                                 : inputStream
            ) {
                BufferedReader reader =
                        new BufferedReader(new InputStreamReader(stream));

                // Only the waitMillis field of the parsed reply is kept.
                long waitMillis = ResponseParser.parse(reader).waitMillis;

                return new BackendResponse(
                        responseCode,
                        null,
                        waitMillis
                );
            }
        }
    }

    /**
     * Maps a Billing Library result onto the manager. OK hands each purchase to handlePurchase
     * with emitting on, USER_CANCELED (1) emits a CANCELED payload, and ITEM_ALREADY_OWNED (7)
     * re-queries owned purchases. Every other code emits an ERROR payload.
     */
    @Override
    public void onPurchasesUpdated(
            BillingResult result,
            List<Purchase> purchases
    ) {
        try {
            BillingManager self = (BillingManager) owner;

            // Throws NullPointerException for a null result before any code is read.
            result.getClass();

            int code = result.getResponseCode();

            if (code == 0) {
                // An OK result with a null or empty list does nothing.
                if (purchases != null && !purchases.isEmpty()) {
                    for (Purchase purchase : purchases) {
                        // A null element stops the loop with NullPointerException.
                        purchase.getClass();

                        self.handlePurchase(
                                purchase,
                                true,
                                null
                        );
                    }
                }

                return;
            }

            if (code == 1) {
                JSONObject payload =
                        new JSONObject()
                                .put("status", "CANCELED")
                                .put("ok", false)
                                .put("responseCode", result.getResponseCode())
                                .put("debugMessage", "Purchase canceled by user.")
                                .put("error", "Purchase canceled.");

                self.emitPurchase(payload);

                return;
            }

            if (code == 7) {
                self.restorePurchases(true);

                return;
            }

            String message = result.getDebugMessage();
            // A null or blank debug message is replaced by the fixed fallback text, which then
            // fills both debugMessage and error.
            if (message == null || StringsKt.isBlank(message)) {
                message = "Google Play purchase could not be completed.";
            }

            JSONObject payload =
                    new JSONObject()
                            .put("status", "ERROR")
                            .put("ok", false)
                            .put("responseCode", result.getResponseCode())
                            .put("debugMessage", message)
                            .put("error", message);

            self.emitPurchase(payload);
        } catch (JSONException e) {
            // JSONException is rethrown unchanged but unchecked, because the listener method
            // cannot declare it.
            throw rethrow(e);
        }
    }

    /**
     * Searches from startingIndex for the earliest position where one of owner's strings starts,
     * returning Pair(index, length) or null. At each position the strings are tried in list order
     * and the first match wins, not the longest. Example: strings ["a", "ab"], text "xab", start
     * 0: position 0 matches nothing, and at position 1 "a" matches first, giving Pair(1, 1).
     */
    @Override
    public Object invoke(Object possibleSymbols, Object startingIndex) {
        List<String> symbols = (List<String>) owner;
        CharSequence text = (CharSequence) possibleSymbols;
        int index = (Integer) startingIndex;

        text.getClass();

        // With exactly one string the search is delegated to StringsKt.indexOf, and the pair
        // carries that string's length.
        if (symbols.size() == 1) {
            int size = symbols.size();

            if (size == 0) {
                throw new NoSuchElementException("List is empty.");
            }

            if (size != 1) {
                Logger.warn("List has more than one element.");
                return null;
            }

            String symbol = symbols.get(0);

            int foundIndex = StringsKt.indexOf(
                    text,
                    symbol,
                    index,
                    false
            );

            if (foundIndex < 0) {
                return null;
            }

            // Result is (match index, match length)
            return new Pair(foundIndex, symbol.length());
        }

        // A negative start is treated as 0.
        int startIndex = index < 0 ? 0 : index;
        int endIndex = text.length();
        // The loops below run i from startIndex up to range.last and stop at the first match.
        IntProgression range = new IntProgression(startIndex, endIndex, 1);

        // For a String text the JDK regionMatches is used; it compares case-sensitively and
        // returns false when the string would run past the end of the text, so positions near the
        // end simply fail to match.
        if (text instanceof String) {
            for (int i = startIndex; i <= range.getLast(); i++) {
                String foundSymbol = null;

                for (String symbol : symbols) {
                    if (symbol.regionMatches(
                            0,
                            (String) text,
                            i,
                            symbol.length()
                    )) {
                        foundSymbol = symbol;
                        break;
                    }
                }

                if (foundSymbol != null) {
                    return new Pair(i, foundSymbol.length());
                }

                // Leaves the loop at the last position instead of incrementing, so i never steps
                // past range.last, even when that is Integer.MAX_VALUE.
                if (i == range.getLast()) {
                    break;
                }
            }

            return null;
        }

        // Any other CharSequence goes through StringsKt.regionMatches, with the same order of
        // tries and the same kind of result.
        for (int i = startIndex; i <= range.getLast(); i++) {
            String foundSymbol = null;

            for (String symbol : symbols) {
                if (StringsKt.regionMatches(
                        symbol,
                        0,
                        text,
                        i,
                        symbol.length(),
                        false
                )) {
                    foundSymbol = symbol;
                    break;
                }
            }

            if (foundSymbol != null) {
                return new Pair(i, foundSymbol.length());
            }

            if (i == range.getLast()) {
                break;
            }
        }

        return null;
    }

    /**
     * Throws the given Throwable without wrapping; the cast to T is erased, so checked exceptions
     * pass through undeclared. It never returns, and the return type lets callers write throw
     * rethrow(e) so the compiler sees the path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
