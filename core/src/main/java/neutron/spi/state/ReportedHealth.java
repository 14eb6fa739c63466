/*
 * Latest health values the server reported, keyed by level and by an entity's data tracker. Both
 * keys are held weakly, so values of a left level or a removed entity go away with them.
 */
package neutron.spi.state;

import java.util.Map;
import java.util.WeakHashMap;

public final class ReportedHealth {
    private final Map<Object, Map<Object, Float>> levels = new WeakHashMap<>();

    public void record(Object level, Object tracker, float health) {
        levels.computeIfAbsent(level, key -> new WeakHashMap<>()).put(tracker, health);
    }

    /** The value last recorded for the tracker in this level, or fallback when there is none. */
    public float read(Object level, Object tracker, float fallback) {
        Map<Object, Float> values = levels.get(level);
        Float health = values == null ? null : values.get(tracker);
        return health == null ? fallback : health;
    }
}
