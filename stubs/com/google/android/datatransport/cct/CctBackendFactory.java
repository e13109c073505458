/*
 * A stand-in for the transport library's CctBackendFactory, whose create takes the library's own
 * types: this one takes the project's BackendCreationContext and creates the project's
 * HttpUploader (40 s read timeout, JSON body without null values).
 */
package com.google.android.datatransport.cct;

import a2.ClientListener;
import app.billing.BackendCreationContext;
import app.billing.TransportBackend;
import d1.JsonConfig;
import y.HttpUploader;

public class CctBackendFactory {
    public CctBackendFactory() {
    }

    public TransportBackend create(BackendCreationContext creationContext) {
        return new HttpUploader(40000, new ClientListener(0, new JsonConfig(true, false, false, true)));
    }
}
