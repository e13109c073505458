/*
 * Checks that FieldDescriptor equality and hash code depend on the name and the contents of the
 * property map, not on the map instance; of(name) equals a descriptor with an empty map.
 */
package app.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class FieldDescriptorTest {
    @Test
    public void equalByNameAndProperties() {
        Map<String, Integer> tag = Collections.singletonMap("tag", 1);
        FieldDescriptor field = new FieldDescriptor("f", tag);
        FieldDescriptor same = new FieldDescriptor("f", new HashMap<>(tag));
        assertEquals(field, same);
        assertEquals(field.hashCode(), same.hashCode());
        assertNotEquals(field, new FieldDescriptor("g", tag));
        assertNotEquals(field, FieldDescriptor.of("f"));
        assertEquals(FieldDescriptor.of("f"), new FieldDescriptor("f", new HashMap<>()));
    }
}
