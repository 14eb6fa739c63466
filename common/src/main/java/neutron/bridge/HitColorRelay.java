/*
 * Blends a per-token ARGB hit color into color channels for code that runs between enter and leave
 * on the same thread. bind keeps colors in a shared map. enter pushes the bound color, or 0, onto
 * a per-thread stack that is only created once a real color is found. channel and layer read the
 * top entry, and leave pops it, dropping the stack when it empties so later calls return colors
 * unchanged.
 */
package neutron.bridge;

import java.util.ArrayDeque;
import java.util.concurrent.ConcurrentHashMap;

/** Thread-local scopes that blend a bound hit color into rendered color channels. */
public final class HitColorRelay {
    private static final ConcurrentHashMap<Long, Integer> colors = new ConcurrentHashMap<>();
    private static final ThreadLocal<ArrayDeque<Integer>> scopes = new ThreadLocal<>();
    private HitColorRelay() {}

    public static void bind(long token, int argb) {
        // A zero alpha byte unbinds the token instead of storing an invisible color.
        if (argb >>> 24 == 0) colors.remove(token);
        else colors.put(token, argb);
    }

    public static void enter(int overlay, long token) {
        ArrayDeque<Integer> stack = scopes.get();
        // Only overlays whose upper 16 bits equal 3 pick up a color; a pushed 0 has alpha 0, so it
        // blends nothing but keeps enter and leave balanced.
        Integer color = overlay >>> 16 == 3 ? colors.get(token) : null;
        if (stack == null) {
            if (color == null) return;
            scopes.set(stack = new ArrayDeque<>());
        }
        stack.push(color == null ? 0 : color);
    }

    public static void leave() {
        ArrayDeque<Integer> stack = scopes.get();
        if (stack != null) {
            stack.pop();
            if (stack.isEmpty()) scopes.remove();
        }
    }

    public static float channel(float original, int shift) {
        ArrayDeque<Integer> stack = scopes.get();
        if (stack == null) return original;
        int flash = stack.peek();
        float strength = (flash >>> 24) / 255f;
        // Example: flash alpha 0x80 gives a strength of about 0.502; original 0.2 with a flash
        // channel of 0xff becomes about 0.2 + 0.502 * 0.8, which is about 0.60.
        return original + strength * ((flash >>> shift & 0xff) / 255f - original);
    }

    public static int layer(int original) {
        if (original == 0 || scopes.get() == null) return original;
        int red = Math.round(channel((original >>> 16 & 0xff) / 255f, 16) * 255f) << 16;
        int green = Math.round(channel((original >>> 8 & 0xff) / 255f, 8) * 255f) << 8;
        int blue = Math.round(channel((original & 0xff) / 255f, 0) * 255f);
        return (original & 0xff000000) | red | green | blue;
    }
}
