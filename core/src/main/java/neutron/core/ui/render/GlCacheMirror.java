/*
 * Captures and writes back the non-final primitive state of a cache class by reflection. The
 * constructor walks its static fields and, recursively, instances of classes declared directly
 * inside it, recording each field with its owner. transfer copies those fields into or out of a
 * parallel value array. Call transfer(false) to take a snapshot before any transfer(true), because
 * the values start out null.
 */
package neutron.core.ui.render;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Snapshots and restores the non-final primitive fields of a state cache class and of the value holders
 * nested in it (classes declared inside that class, other than enums).
 */
public final class GlCacheMirror {
    /**
     * Parallel lists: each owner is null for a static field and the holder instance otherwise,
     * matching what Field.get and Field.set expect.
     */
    private final List<Field> fields = new ArrayList<Field>();
    private final List<Object> owners = new ArrayList<Object>();
    private final Object[] values;

    /**
     * A null type yields no fields, so transfer does nothing.
     */
    public GlCacheMirror(Class<?> type) {
        if (type != null) {
            collect(type, type, null);
        }
        values = new Object[fields.size()];
    }

    private void collect(Class<?> root, Class<?> type, Object object) {
        for (Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            // Static fields are read only at the root, where object is null, and instance fields
            // only inside holder objects.
            if (Modifier.isStatic(modifiers) != (object == null)) {
                continue;
            }

            Class<?> fieldType = field.getType();
            if (fieldType.isPrimitive()) {
                if (!Modifier.isFinal(modifiers)) {
                    field.setAccessible(true);
                    fields.add(field);
                    owners.add(object);
                }
                continue;
            }

            Class<?> element = fieldType.isArray() ? fieldType.getComponentType() : fieldType;
            // Only types declared directly in root are followed, so the set of holder objects is
            // fixed when the mirror is built.
            if (element.getDeclaringClass() != root || element.isEnum()) {
                continue;
            }
            field.setAccessible(true);
            try {
                Object value = field.get(object);
                if (value == null) {
                    continue;
                }
                if (fieldType.isArray()) {
                    for (int i = 0; i < Array.getLength(value); i++) {
                        Object entry = Array.get(value, i);
                        if (entry != null) {
                            collect(root, element, entry);
                        }
                    }
                } else {
                    collect(root, element, value);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot inspect renderer state cache", e);
            }
        }
    }

    public void transfer(boolean restore) {
        try {
            for (int i = 0; i < fields.size(); i++) {
                if (restore) {
                    fields.get(i).set(owners.get(i), values[i]);
                } else {
                    values[i] = fields.get(i).get(owners.get(i));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot preserve renderer state cache", e);
        }
    }
}
