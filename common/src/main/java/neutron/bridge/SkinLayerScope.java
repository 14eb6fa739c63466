/*
 * The static entry points that MappedSkinPatch writes into the game's player model code.
 * NativeSkinLayers binds four handles here (hand, scope, draw, handScope) and whether layering is
 * on. render, renderFloat and renderHand wrap one model or arm draw: they ask the scope handle (or
 * handScope for a first-person arm) for the layers of what is drawn, keep that scope for the
 * thread while the original draw runs, then put back the one before. draw, at the entry of each
 * model part's compile, hands the part to the draw handle under the current scope and reports
 * whether it drew the layer in place of the part. hand records the arm about to be drawn. While
 * unbound or off, every entry point leaves the game's own drawing as it is.
 */
package neutron.bridge;

import java.lang.invoke.MethodHandle;

public final class SkinLayerScope {
    /** hand, scope, draw, handScope; null while unbound or off. */
    private static volatile MethodHandle[] handles;
    private static final ThreadLocal<Object> CURRENT = new ThreadLocal<>();

    private SkinLayerScope() {}

    public static void bind(MethodHandle[] next, boolean enabled) {
        handles = enabled ? next.clone() : null;
    }

    public static void hand(Object self, Object texture, Object arm) throws Throwable {
        MethodHandle[] bound = handles;
        if (bound != null) bound[0].invoke(self, texture, arm);
    }

    /** The 1.20.1 part colour as ARGB from its four channels, each 0 to 1. */
    public static int tint(float red, float green, float blue, float alpha) {
        return (int) (alpha * 255) << 24 | (int) (red * 255) << 16 | (int) (green * 255) << 8 | (int) (blue * 255);
    }

    /** True when the layer was drawn for this part, which then skips its own body. */
    public static boolean draw(Object part, Object pose, Object consumer, int light, int overlay, int color)
            throws Throwable {
        MethodHandle[] bound = handles;
        Object scope = CURRENT.get();
        return bound != null && scope != null && (boolean) bound[2].invoke(scope, part, pose, consumer, light, overlay, color);
    }

    public static void render(Object model, Object pose, Object consumer, int light, int overlay, int color,
            Object state, Object material, MethodHandle original) throws Throwable {
        Object previous = enter(model, state, material);
        try {
            original.invoke(model, pose, consumer, light, overlay, color);
        } finally {
            CURRENT.set(previous);
        }
    }

    public static void renderFloat(Object model, Object pose, Object consumer, int light, int overlay, float red,
            float green, float blue, float alpha, Object state, Object material, MethodHandle original) throws Throwable {
        Object previous = enter(model, state, material);
        try {
            original.invoke(model, pose, consumer, light, overlay, red, green, blue, alpha);
        } finally {
            CURRENT.set(previous);
        }
    }

    public static void renderHand(Object arm, Object pose, Object consumer, int light, int overlay, Object renderer,
            Object player, MethodHandle original) throws Throwable {
        MethodHandle[] bound = handles;
        Object previous = CURRENT.get();
        CURRENT.set(bound == null ? null : bound[3].invoke(renderer, player, arm));
        try {
            original.invoke(arm, pose, consumer, light, overlay);
        } finally {
            CURRENT.set(previous);
        }
    }

    /** Sets the scope of a model draw and returns the one it replaces. */
    private static Object enter(Object model, Object state, Object material) throws Throwable {
        MethodHandle[] bound = handles;
        Object previous = CURRENT.get();
        CURRENT.set(bound == null ? null : bound[1].invoke(model, state, material));
        return previous;
    }
}
