/*
 * A condition polled while something waits: isAllowed() true means keep waiting.
 */
package conditions;

public interface BooleanCondition {
    boolean isAllowed();
}
