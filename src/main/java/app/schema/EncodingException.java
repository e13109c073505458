/*
 * Unchecked failure to encode a value, for example a value of a type the JSON writer cannot write.
 */
package app.schema;

public final class EncodingException extends RuntimeException {
    public EncodingException(String message) {
        super(message);
    }
}
