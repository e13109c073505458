/*
 * Lazily creates and caches transport backends by name. getBackend first checks its map. If the
 * name is missing, it asks factoryRegistry for a factory and builds a backend from the context and
 * the two time sources held by config, then stores it for later calls.
 */
package app.billing;

import transport.TransportContextBuilder;

import timing.TimeSource;

import android.content.Context;

import com.google.android.datatransport.cct.CctBackendFactory;

import java.util.HashMap;

public final class BackendRegistry {
    public final HashMap backends;
    public final TransportContextBuilder config;
    public final BackendFactoryProvider factoryRegistry;

    public BackendRegistry(Context context, TransportContextBuilder transportContextBuilder) {
        BackendFactoryProvider registry = new BackendFactoryProvider();
        this.backends = new HashMap();
        this.factoryRegistry = registry;
        this.config = transportContextBuilder;
    }

    /**
     * Synchronized so that concurrent callers asking for the same name share one backend instance.
     * A name with no factory returns null and is not cached, so each later call for it retries the
     * lookup.
     */
    public final synchronized TransportBackend getBackend(String str) {
        if (this.backends.containsKey(str)) {
            return (TransportBackend) this.backends.get(str);
        }
        CctBackendFactory factory = this.factoryRegistry.getFactory(str);
        if (factory == null) {
            return null;
        }
        TransportContextBuilder transportContextBuilder = this.config;
        TransportBackend create = factory.create(new BackendCreationContext((Context) transportContextBuilder.context, (TimeSource) transportContextBuilder.primaryTimeSource, (TimeSource) transportContextBuilder.secondaryTimeSource, str));
        this.backends.put(str, create);
        return create;
    }
}
