/*
 * Collects the parts of a ClientMetrics report: time window, per-source drop metrics, global
 * storage metrics and the app namespace.
 */
package runtime;

import java.util.ArrayList;

import metrics.GlobalMetrics;
import metrics.TimeWindow;

public final class MetricsBuilder {
    public TimeWindow window;
    public final ArrayList sourceMetrics = new ArrayList<>();
    public GlobalMetrics globalMetrics;
    public String appNamespace;
}
