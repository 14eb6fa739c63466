/*
 * Holds a fog filter and a cloud color operator for each cap; the two are bound and cleared
 * together. When nothing is bound for a cap, callers get their input back.
 */
package neutron.bridge;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.IntUnaryOperator;

public final class FogControlRelay {
    private static final ConcurrentHashMap<Long, Object[]> CALLBACKS =
            new ConcurrentHashMap<>();

    public static void bind(long cap, BiFunction<Integer, Object[], Object> filter, IntUnaryOperator clouds) {
        if (filter == null) CALLBACKS.remove(cap);
        else CALLBACKS.put(cap, new Object[] { filter, clouds });
    }

    public static Object apply(Object fog, Object origin, Object output, int method, long cap) {
        Object[] callbacks = CALLBACKS.get(cap);
        if (callbacks == null) return fog;
        // The filter receives the int method selector plus the fog, origin and output as an array,
        // and its result replaces the fog.
        return ((BiFunction<Integer, Object[], Object>) callbacks[0])
                .apply(method, new Object[] { fog, origin, output });
    }

    public static int clouds(int color, long cap) {
        Object[] callbacks = CALLBACKS.get(cap);
        return callbacks == null ?
                color : ((IntUnaryOperator) callbacks[1]).applyAsInt(color);
    }

    private FogControlRelay() {
    }
}
