/*
 * Lets a per-token function replace item animation angles on two channels: channel 0 uses the
 * clock table and every other channel value uses the compass table. bind installs a function, or
 * removes it when given null; angle hands that function the item stack and the vanilla angle.
 */
package neutron.bridge;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

/** Exposes vanilla item-animation angles to bound filter functions. */
public final class ItemAnimationRelay {
    private static final ConcurrentHashMap<Long, BiFunction<Object, Float, Float>> CLOCKS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Long, BiFunction<Object, Float, Float>> COMPASSES = new ConcurrentHashMap<>();
    private ItemAnimationRelay() {}

    public static void bind(long token, int channel, BiFunction<Object, Float, Float> value) {
        ConcurrentHashMap<Long, BiFunction<Object, Float, Float>> filters = channel == 0 ? CLOCKS : COMPASSES;
        if (value == null) filters.remove(token);
        else filters.put(token, value);
    }

    /** Applies the filter bound for the given animation channel, else keeps the vanilla angle. */
    public static float angle(float vanillaValue, Object stack, int channel, long token) {
        BiFunction<Object, Float, Float> value = (channel == 0 ? CLOCKS : COMPASSES).get(token);
        // With no function bound for this token and channel, the vanilla angle comes back
        // unchanged; otherwise the function's result is used as it is.
        return value == null ? vanillaValue : value.apply(stack, vanillaValue);
    }
}
