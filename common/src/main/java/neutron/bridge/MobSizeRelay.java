/*
 * Holds a pair of per-token callbacks, one filling a render state from an entity and one drawing
 * that state with a matrices object, and forwards calls to them when they are bound. For a token
 * with nothing bound, extract and draw do nothing.
 */
package neutron.bridge;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/** Per-token callbacks for extracting and drawing mob render state. */
public final class MobSizeRelay {
    private static final ConcurrentHashMap<Long, BiConsumer<Object, Object>> EXTRACT = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Long, BiConsumer<Object, Object>> DRAW = new ConcurrentHashMap<>();
    private MobSizeRelay() {}

    public static void bind(long token, BiConsumer<Object, Object> extract, BiConsumer<Object, Object> draw) {
        // A null draw callback unbinds the token, removing both callbacks whatever extract is;
        // otherwise both are replaced together.
        if (draw == null) {
            DRAW.remove(token);
            EXTRACT.remove(token);
        } else {
            EXTRACT.put(token, extract);
            DRAW.put(token, draw);
        }
    }

    public static void extract(Object entity, Object state, long token) {
        BiConsumer<Object, Object> bound = EXTRACT.get(token);
        if (bound != null) bound.accept(entity, state);
    }

    public static void draw(Object state, Object matrices, long token) {
        BiConsumer<Object, Object> bound = DRAW.get(token);
        if (bound != null) bound.accept(state, matrices);
    }
}
