/*
 * Names the encoding of an event payload, for example "proto" or "json".
 */
package transport;

public final class Encoding {
    public final String name;

    public Encoding(String name) {
        this.name = name;
    }
}
