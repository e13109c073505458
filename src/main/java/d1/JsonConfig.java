/*
 * How an upload body is written as JSON: leave out null map values, indent nested values by two
 * spaces, write map keys in sorted order, and fail on a value with no JSON form (strict) rather
 * than writing its text as a string.
 */
package d1;

public final class JsonConfig {
    public final boolean ignoreNulls;
    public final boolean indent;
    public final boolean sortKeys;
    public final boolean strictMode;

    public JsonConfig(boolean ignoreNulls, boolean indent, boolean sortKeys, boolean strictMode) {
        this.ignoreNulls = ignoreNulls;
        this.indent = indent;
        this.sortKeys = sortKeys;
        this.strictMode = strictMode;
    }
}
