/*
 * The dropped-event counts of one log source.
 */
package metrics;

import java.util.List;

public final class SourceMetrics {
    public static final int DEFAULT_COUNT = 0;
    public final String logSource;
    public final List dropped;

    public SourceMetrics(String logSource, List dropped) {
        this.logSource = logSource;
        this.dropped = dropped;
    }
}
