/*
 * Checks that ScopedProvider.wrap calls its factory once, keeps a null result, and throws when the
 * factory's own get() re-enters and returns a different value.
 */
package app.di;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import inject.ValueProvider;

public class ScopedProviderTest {
    @Test
    public void buildsOnceCachesNullAndRejectsCycles() {
        int[] calls = {0};
        ValueProvider provider = ScopedProvider.wrap(() -> {
            calls[0]++;
            return null;
        });
        assertNull(provider.get());
        assertNull(provider.get());
        assertEquals(1, calls[0]);

        ValueProvider[] cyclic = new ValueProvider[1];
        // calls is 1 here, so the outer call builds "outer " plus a nested get(). That nested call
        // sees 2 and returns "inner", and the outer result "outer inner" then clashes with it.
        cyclic[0] = ScopedProvider.wrap(() -> calls[0]++ == 1 ? "outer " + cyclic[0].get() : "inner");
        IllegalStateException e = assertThrows(IllegalStateException.class, cyclic[0]::get);
        assertTrue(e.getMessage().endsWith("inner & outer inner. This is likely due to a circular dependency."));
    }
}
