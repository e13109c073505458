/*
 * Maps a Priority to the integer stored in transport_contexts.priority and back:
 * DEFAULT 0, VERY_LOW 1, HIGHEST 2.
 */
package mapping;

import transport.Priority;

public final class PriorityMapping {
    public static int toInt(Priority priority) {
        return priority.ordinal();
    }

    public static Priority valueOf(int value) {
        return Priority.values()[value];
    }
}
