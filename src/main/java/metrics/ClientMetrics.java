/*
 * A client metrics report: time window, per-source drop counts, storage metrics and app namespace.
 */
package metrics;

import java.util.List;

public final class ClientMetrics {
    public final TimeWindow window;
    public final List sourceMetrics;
    public final GlobalMetrics globalMetrics;
    public final String appNamespace;

    public ClientMetrics(TimeWindow window, List sourceMetrics, GlobalMetrics globalMetrics, String appNamespace) {
        this.window = window;
        this.sourceMetrics = sourceMetrics;
        this.globalMetrics = globalMetrics;
        this.appNamespace = appNamespace;
    }
}
