/*
 * Checks the backend registry and a few small billing helpers under Robolectric. A known backend
 * name yields a cached HttpUploader and an unknown one yields null. The helper methods build
 * billing results, add up sizes and join strings.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import transport.TransportContextBuilder;
import y.HttpUploader;

@RunWith(RobolectricTestRunner.class)
public class BillingHelpersTest {
    @Test
    public void registryCreatesAndCachesKnownBackendsOnly() {
        BackendRegistry registry = new BackendRegistry(RuntimeEnvironment.getApplication(),
                new TransportContextBuilder(RuntimeEnvironment.getApplication(), () -> 1L, () -> 2L));
        TransportBackend backend = registry.getBackend("cct");
        assertTrue(backend instanceof HttpUploader);
        assertSame(backend, registry.getBackend("cct"));
        // An unknown name gives null, and the next check shows it leaves no entry in the backends
        // map.
        assertNull(registry.getBackend("other"));
        assertFalse(registry.backends.containsKey("other"));
    }

    @Test
    public void buildsResultsAndSumsVarintSizes() {
        BillingResult result = BillingUtil.buildResult(7, "owned");
        assertEquals(7, result.getResponseCode());
        assertEquals("owned", result.getDebugMessage());
        // As the expectations are written, each sum is the varint byte size of the first argument
        // plus the remaining arguments: 1 for 127, 2 for 128, 4 for 2^27, and 5 for -1 taken as an
        // unsigned 32-bit value.
        assertEquals(1 + 2 + 3, BillingUtil.mixHash3(127, 2, 3));
        assertEquals(2, BillingUtil.mixHash3(128, 0, 0));
        assertEquals(4 + 1, BillingUtil.mixHash3(1 << 27, 1, 0));
        assertEquals(5 + 3, BillingUtil.mixHash4(-1, 1, 1, 1));
        assertEquals("n5", BillingUtil.appendInt(5, "n"));
        assertEquals("v3.7", BillingUtil.joinParts("v", 3, ".", 7));
    }
}
