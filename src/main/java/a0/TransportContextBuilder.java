/*
 * Two roles under one name. As a work scheduler, schedule records the upload attempt due for a
 * transport context; a context already waiting keeps its entry unless force is set. As an upload
 * request, url, apiKey and payload are what BillingListener.sendRequest posts.
 */
package a0;

import java.net.URL;
import java.util.LinkedHashMap;

import runtime.TransportContext;
import z.LogRequest;

public final class TransportContextBuilder {
    public final LinkedHashMap<TransportContext, Integer> scheduled = new LinkedHashMap<>();
    public Object url;
    public Object apiKey;
    public Object payload;

    public TransportContextBuilder() {
    }

    public TransportContextBuilder(URL url, String apiKey, LogRequest payload) {
        this.url = url;
        this.apiKey = apiKey;
        this.payload = payload;
    }

    public synchronized void schedule(TransportContext context, int attempt, boolean force) {
        if (force || !scheduled.containsKey(context)) {
            scheduled.put(context, attempt);
        }
    }
}
