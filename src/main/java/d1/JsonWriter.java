/*
 * Writes a LogRequest as JSON to a Writer under the JsonConfig flags. Strings, numbers, booleans,
 * null, maps and iterables are written as such; any other value, or a NaN or infinite number,
 * throws EncodingException in strict mode and is written as its text otherwise.
 */
package d1;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import app.schema.EncodingException;
import z.LogRequest;

public final class JsonWriter {
    public final Writer writer;
    public final boolean ignoreNulls;
    public final boolean indent;
    public final boolean sortKeys;
    public final boolean strictMode;

    public JsonWriter(Writer writer, boolean ignoreNulls, boolean indent, boolean sortKeys, boolean strictMode) {
        this.writer = writer;
        this.ignoreNulls = ignoreNulls;
        this.indent = indent;
        this.sortKeys = sortKeys;
        this.strictMode = strictMode;
    }

    /**
     * The request's list is wrapped under one key, so the output is a single object. With indent
     * on, this gives {, a newline, two spaces, "logRequest":[ followed by the items at depth 2,
     * and closes with } on its own line.
     */
    public JsonWriter encode(LogRequest request) throws IOException {
        value(Collections.singletonMap("logRequest", request.logRequests), 0);
        return this;
    }

    /**
     * Ends the document by flushing what was written to the writer.
     */
    public void finish() throws IOException {
        writer.flush();
    }

    private void value(Object value, int depth) throws IOException {
        // String.valueOf prints both null and a Boolean as the bare literals null, true or false.
        if (value == null || value instanceof Boolean) {
            writer.write(String.valueOf(value));
        } else if (value instanceof String) {
            string((String) value);
        } else if (value instanceof Number && !Double.isNaN(((Number) value).doubleValue())
                && !Double.isInfinite(((Number) value).doubleValue())) {
            // Only finite numbers are written here. NaN and infinities match neither Map nor
            // Iterable, so they reach the strict branch or are written as quoted text.
            writer.write(value.toString());
        } else if (value instanceof Map) {
            // A TreeMap orders keys by their natural ordering, so the keys must be mutually
            // comparable. For example, keys b and a are written a first.
            Map map = sortKeys ? new TreeMap((Map) value) : (Map) value;
            writer.write('{');
            boolean first = true;
            for (Object entry : map.entrySet()) {
                Object item = ((Map.Entry) entry).getValue();
                // With ignoreNulls, a null value drops the whole entry, key included. Because
                // separate is not called, first is left as it was and no stray comma appears.
                if (item == null && ignoreNulls) {
                    continue;
                }
                first = separate(first, depth + 1);
                // Keys are always written as JSON strings, so a key 1 becomes "1".
                string(String.valueOf(((Map.Entry) entry).getKey()));
                writer.write(':');
                value(item, depth + 1);
            }
            // If first is still true, no entry was written, so an empty map closes as {} with no
            // newline inside.
            close(first, depth, '}');
        } else if (value instanceof Iterable) {
            writer.write('[');
            boolean first = true;
            for (Iterator iterator = ((Iterable) value).iterator(); iterator.hasNext();) {
                first = separate(first, depth + 1);
                value(iterator.next(), depth + 1);
            }
            close(first, depth, ']');
        } else if (strictMode) {
            // Strict mode stops here, so an unwritable value fails the encode instead of being
            // written as its text.
            throw new EncodingException("No JSON form for " + value.getClass().getName() + ": " + value);
        } else {
            string(value.toString());
        }
    }

    /**
     * Writes a comma before every item but the first, then a newline indented to the item's depth.
     * It returns false so the caller's flag clears after the first item.
     */
    private boolean separate(boolean first, int depth) throws IOException {
        if (!first) {
            writer.write(',');
        }
        newline(depth);
        return false;
    }

    /**
     * The closing bracket gets its own line at the container's depth only when the container had
     * items.
     */
    private void close(boolean empty, int depth, char bracket) throws IOException {
        if (!empty) {
            newline(depth);
        }
        writer.write(bracket);
    }

    /**
     * Without indent nothing is written, which keeps the output compact. With indent, depth 2
     * gives a newline followed by four spaces.
     */
    private void newline(int depth) throws IOException {
        if (indent) {
            writer.write('\n');
            for (int i = 0; i < depth; i++) {
                writer.write("  ");
            }
        }
    }

    private void string(String text) throws IOException {
        writer.write('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\\') {
                writer.write('\\');
                writer.write(c);
            } else if (c < 0x20) {
                writer.write(String.format("\\u%04x", (int) c));
            } else {
                writer.write(c);
            }
        }
        writer.write('"');
    }
}
