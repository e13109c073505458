/*
 * Outcome of an upload: HTTP status, the redirect URL of a 301/302/307 reply (else null) and how
 * long to wait before the next request.
 */
package y;

import java.net.URL;

public final class BackendResponse {
    public final int code;
    public final URL redirectUrl;
    public final long waitMillis;

    public BackendResponse(int code, URL redirectUrl, long waitMillis) {
        this.code = code;
        this.redirectUrl = redirectUrl;
        this.waitMillis = waitMillis;
    }
}
