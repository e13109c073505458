/*
 * A unit of work run as one critical section; execute() returns its result or null.
 */
package sync;

public interface Task {
    Object execute();
}
