/*
 * A ValueProvider that builds its value on each get(); ScopedProvider wraps one to build it once.
 */
package app.di;

import inject.ValueProvider;

public interface ValueFactory extends ValueProvider {
}
