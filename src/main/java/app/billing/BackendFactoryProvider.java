/*
 * Gives the factory that serves a named transport backend, for BackendRegistry.
 */
package app.billing;

import com.google.android.datatransport.cct.CctBackendFactory;

public final class BackendFactoryProvider {
    public final CctBackendFactory getFactory(String name) {
        // Only the "cct" backend is known; any other name has no factory.
        return "cct".equals(name) ? new CctBackendFactory() : null;
    }
}
