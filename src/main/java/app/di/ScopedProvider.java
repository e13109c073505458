/*
 * Wraps a ValueFactory so its value is created once and then reused. get reads the volatile
 * instance without locking on the fast path. Only while instance still holds the UNINITIALIZED
 * sentinel does it lock, call the delegate, store the result and drop the delegate.
 */
package app.di;

import inject.ValueProvider;

public final class ScopedProvider implements ValueProvider {
    /**
     * A private sentinel distinct from every real value, so a factory that returns null still has
     * its result cached.
     */
    public static final Object UNINITIALIZED = new Object();
    public volatile ValueFactory delegate;
    public volatile Object instance;

    public static ValueProvider wrap(ValueFactory factory) {
        if (!((Object) factory instanceof ScopedProvider)) {
            ScopedProvider scopedProvider = new ScopedProvider();
            scopedProvider.instance = UNINITIALIZED;
            scopedProvider.delegate = factory;
            return scopedProvider;
        }
        return factory;
    }

    @Override
    public final Object get() {
        Object obj = this.instance;
        Object uninitialized = UNINITIALIZED;
        if (obj == uninitialized) {
            Object result;
            synchronized (this) {
                result = this.instance;
                // This second check inside the lock stops two threads from both calling the
                // delegate.
                if (result == uninitialized) {
                    result = this.delegate.get();
                    // Java monitors are reentrant, so if delegate.get() called get() on this
                    // provider, the inner call may already have stored a value. A different value
                    // at this point signals a dependency cycle and fails.
                    Object current = this.instance;
                    if (current != uninitialized && current != result) {
                        throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + current + " & " + result + ". This is likely due to a circular dependency.");
                    }
                    this.instance = result;
                    // The delegate is released after the first success. Later calls never need it
                    // because instance is no longer the sentinel.
                    this.delegate = null;
                }
            }
            return result;
        }
        return obj;
    }
}
