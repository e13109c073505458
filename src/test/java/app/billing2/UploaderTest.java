/*
 * Drives the HTTP uploader against a local server and checks how each reply becomes a
 * BackendResponse, then covers a string search helper. The server is built when the test object is
 * created and stopped after each test. Its handlers store the last API key header and the
 * ungzipped body in fields that the assertions read. send() builds one log request map, wraps it
 * in a LogRequest and posts it through BillingListener.sendRequest with a 5000 ms read timeout.
 */
package app.billing2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import a0.TransportContextBuilder;
import a2.ClientListener;
import d1.JsonConfig;
import kotlin.Pair;
import y.BackendResponse;
import y.HttpUploader;
import z.LogRequest;

@RunWith(RobolectricTestRunner.class)
public class UploaderTest {
    final HttpServer server = start();
    String body;
    String key;

    HttpServer start() {
        try {
            // Port 0 lets the system pick a free port, which is read back through getAddress().
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            s.createContext("/ok", exchange -> {
                key = exchange.getRequestHeaders().getFirst("X-Goog-Api-Key");
                // The body is read through GZIPInputStream, so the body check passes only if the
                // request was gzipped.
                body = new String(new GZIPInputStream(exchange.getRequestBody()).readAllBytes(), "UTF-8");
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(reply)) {
                    // The wait comes back as a numeric string in a gzipped reply. To yield 42, the
                    // uploader has to decompress it and ResponseParser's getLong has to accept the
                    // string.
                    gzip.write("{\"nextRequestWaitMillis\":\"42\"}".getBytes("UTF-8"));
                }
                exchange.getResponseHeaders().add("Content-Encoding", "gzip");
                exchange.sendResponseHeaders(200, reply.size());
                exchange.getResponseBody().write(reply.toByteArray());
                exchange.close();
            });
            s.createContext("/moved", exchange -> {
                exchange.getResponseHeaders().add("Location", "http://127.0.0.1/next");
                // -1 sends no body; the Location header is what becomes redirectUrl.
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
            });
            s.createContext("/busy", exchange -> {
                exchange.sendResponseHeaders(503, 4);
                exchange.getResponseBody().write("busy".getBytes());
                exchange.close();
            });
            s.start();
            return s;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void stop() {
        server.stop(0);
    }

    BackendResponse send(int port, String path, String apiKey, Object value) throws IOException {
        Map<String, Object> request = new HashMap<>();
        request.put("logSource", 5);
        // A null entry: the expected body in the first test has no note key, so it is left out of
        // the JSON.
        request.put("note", null);
        request.put("events", Collections.singletonList(value));
        HttpUploader uploader = new HttpUploader(5000, new ClientListener(0, new JsonConfig(true, false, true, true)));
        return new BillingListener(0, uploader).sendRequest(new TransportContextBuilder(new URL("http://127.0.0.1:" + port + path),
                apiKey, new LogRequest(Collections.singletonList(request))));
    }

    @Test
    public void postsGzippedJsonAndMapsReplies() throws IOException {
        int port = server.getAddress().getPort();
        BackendResponse ok = send(port, "/ok", "k1", "a\"b");
        assertEquals(200, ok.code);
        assertEquals(42, ok.waitMillis);
        assertEquals("k1", key);
        // The quote in the event value comes out escaped in the JSON.
        assertEquals("{\"logRequest\":[{\"events\":[\"a\\\"b\"],\"logSource\":5}]}", body);
        send(port, "/ok", null, "a");
        assertNull(key);

        BackendResponse moved = send(port, "/moved", null, "a");
        assertEquals(302, moved.code);
        assertEquals(new URL("http://127.0.0.1/next"), moved.redirectUrl);
        BackendResponse busy = send(port, "/busy", null, "a");
        // A 503 carries neither a redirect nor a wait.
        assertEquals(Arrays.asList(503, null, 0L), Arrays.asList(busy.code, busy.redirectUrl, busy.waitMillis));

        // A value with no JSON form fails the strict encoder; a closed port is unreachable.
        assertEquals(400, send(port, "/ok", null, new Object()).code);
        int closed;
        // Binding a port and closing it at once leaves a port with no listener.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = socket.getLocalPort();
        }
        assertEquals(500, send(closed, "/ok", null, "a").code);
    }

    @Test
    public void findsEarliestOfSeveralStrings() {
        BillingListener search = new BillingListener(0, Arrays.asList("a", "ab"));
        // The search starts at the given index, and a negative start counts as 0. Any CharSequence
        // works, and the expected pair holds the earliest match position in both parts. No match
        // gives null.
        assertEquals(new Pair(1, 1), search.invoke("xab", 0));
        assertEquals(new Pair(1, 1), search.invoke(new StringBuilder("xab"), -3));
        assertEquals(new Pair(2, 2), new BillingListener(0, Collections.singletonList("ab")).invoke("abab", 1));
        assertNull(search.invoke("xyz", 0));
        assertNull(new BillingListener(0, Collections.singletonList("q")).invoke("xyz", 0));
    }
}
