/*
 * The HTTP backend that uploads log requests (BillingListener.sendRequest does the POST): its read
 * timeout, and the encoder whose owner is the JsonConfig the body is written with.
 */
package y;

import a2.ClientListener;
import app.billing.TransportBackend;

public final class HttpUploader implements TransportBackend {
    public final int readTimeout;
    public final ClientListener encoder;

    public HttpUploader(int readTimeout, ClientListener encoder) {
        this.readTimeout = readTimeout;
        this.encoder = encoder;
    }
}
