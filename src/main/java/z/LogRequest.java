/*
 * The body of one upload: a batch of log requests, each a map of field names to values (strings,
 * numbers, booleans, lists and maps), sent as {"logRequest": [...]}.
 */
package z;

import java.util.List;
import java.util.Map;

public final class LogRequest {
    public final List<Map<String, Object>> logRequests;

    public LogRequest(List<Map<String, Object>> logRequests) {
        this.logRequests = logRequests;
    }
}
