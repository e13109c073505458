/*
 * A clock: getTime() gives the current time in milliseconds.
 */
package timing;

public interface TimeSource {
    long getTime();
}
