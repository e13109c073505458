/*
 * Stateless options holder. DEFAULT is the shared instance, and the int argument is ignored.
 */
package app.util;

public final class DefaultOptions {
    public static final DefaultOptions DEFAULT = new DefaultOptions();

    public DefaultOptions(int i) {
    }

    public DefaultOptions() {
    }
}
