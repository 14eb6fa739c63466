/*
 * Helpers for the hand debug report. format compares a live GL value with a cached one and flags
 * differences. read follows a dotted field path by reflection, trying alternative paths in order.
 */
package neutron.core.module.render;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

final class HandDebugValues {
    private HandDebugValues() {}

    static String format(String label, Object real, Object cache) {
        // Numbers compare by double value, so Float 1.0 and Integer 1 match. Other values use
        // equals, which requires real to be non-null.
        boolean mismatch = real instanceof Number && cache instanceof Number
                ? ((Number) real).doubleValue() != ((Number) cache).doubleValue() : !real.equals(cache);
        return label + " real=" + real + " cache=" + cache + (mismatch ? " MISMATCH" : "");
    }

    /** Paths are dot-separated field names; a {@code name[]} part selects array element {@code index}. */
    static Object read(Object root, int index, String... paths) throws ReflectiveOperationException {
        // Only a missing field moves on to the next alternative. Any other reflection error ends
        // the read at once, and the last NoSuchFieldException is thrown once every path has
        // failed.
        ReflectiveOperationException last = null;
        for (String path : paths) {
            Object value = root;
            try {
                for (String part : path.split("\\.")) {
                    boolean indexed = part.endsWith("[]");
                    String name = indexed ? part.substring(0, part.length() - 2) : part;
                    // A Class value means a static field of that class; otherwise the field
                    // belongs to the value's runtime class.
                    Class<?> owner = value instanceof Class ? (Class<?>) value : value.getClass();
                    Field field = field(owner, name);
                    field.setAccessible(true);
                    value = field.get(value instanceof Class ? null : value);
                    // Example: the path "a[].b" with index 2 reads field a, takes element 2 of
                    // that array, then reads b from it.
                    if (indexed) value = Array.get(value, index);
                }
                return value;
            } catch (NoSuchFieldException ex) {
                last = ex;
            }
        }
        throw last;
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // Walks up the superclasses, so private fields declared in a parent are found too.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(type.getName() + '.' + name);
    }
}
