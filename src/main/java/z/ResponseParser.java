/*
 * Reads an upload reply: the JSON object's nextRequestWaitMillis (a number or a numeric string) is
 * how long to wait before the next request.
 */
package z;

import java.io.BufferedReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResponseParser {
    public final long waitMillis;

    public ResponseParser(long waitMillis) {
        this.waitMillis = waitMillis;
    }

    public static ResponseParser parse(BufferedReader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[1024];
        for (int read; (read = reader.read(buffer)) != -1;) {
            text.append(buffer, 0, read);
        }
        try {
            return new ResponseParser(new JSONObject(text.toString()).getLong("nextRequestWaitMillis"));
        } catch (JSONException e) {
            throw new IOException("Response is missing nextRequestWaitMillis field.", e);
        }
    }
}
