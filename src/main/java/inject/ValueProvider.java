/*
 * Supplies a value on demand; get() may build it anew or hand back a cached one.
 */
package inject;

public interface ValueProvider {
    Object get();
}
