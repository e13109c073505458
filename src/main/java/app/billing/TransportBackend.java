/*
 * A backend that transport events are uploaded to; BackendRegistry caches one per backend name.
 */
package app.billing;

public interface TransportBackend {
}
