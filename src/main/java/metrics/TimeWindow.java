/*
 * The period a metrics report covers, from the last metrics upload to now, in milliseconds.
 */
package metrics;

public final class TimeWindow {
    public final long startMillis;
    public final long endMillis;

    public TimeWindow(long startMillis, long endMillis) {
        this.startMillis = startMillis;
        this.endMillis = endMillis;
    }
}
