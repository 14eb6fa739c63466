/*
 * One key binding entry of a config map. value reads a whole number, or gives the fallback for a
 * missing or non-numeric entry. persist gives what to store for a new value: while the value still
 * equals the one first read, the entry is kept exactly as it was stored, so an entry the client
 * cannot read is not replaced by a default it never chose; any other value is stored as a number.
 */
package neutron.core.module.config;

import java.util.Map;

final class StoredBinding {
    private final Object stored;
    private final int value;

    StoredBinding(Map<String, Object> map, String name, int fallback) {
        stored = map.get(name);
        value = stored instanceof Number && ((Number) stored).doubleValue() == Math.rint(((Number) stored).doubleValue())
                ? ((Number) stored).intValue() : fallback;
    }

    int value() {
        return value;
    }

    Object persist(int next) {
        return next == value && stored != null ? stored : Integer.valueOf(next);
    }
}
