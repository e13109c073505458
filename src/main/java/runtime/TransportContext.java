/*
 * Where events go: a backend name, optional extras and a priority. Two contexts with the same
 * three values are equal.
 */
package runtime;

import java.util.Arrays;
import java.util.Objects;

import transport.Priority;

public final class TransportContext {
    public final String backendName;
    /**
     * May be null. Equality compares the bytes, not the array reference.
     */
    public final byte[] extras;
    public final Priority priority;

    public TransportContext(String backendName, byte[] extras, Priority priority) {
        this.backendName = backendName;
        this.extras = extras;
        this.priority = priority;
    }

    public static TransportContextBuilder builder() {
        return new TransportContextBuilder();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TransportContext)) {
            return false;
        }
        TransportContext other = (TransportContext) obj;
        // Arrays.equals treats two null arrays as equal and otherwise compares byte by byte, so
        // contexts decoded separately from the same row are equal.
        return Objects.equals(backendName, other.backendName) && Arrays.equals(extras, other.extras) && priority == other.priority;
    }

    @Override
    public int hashCode() {
        // Built from the same three values that equals uses, with Arrays.hashCode over the bytes,
        // so equal contexts always hash alike and work as hash-map keys.
        return Objects.hash(backendName, priority) * 31 + Arrays.hashCode(extras);
    }
}
