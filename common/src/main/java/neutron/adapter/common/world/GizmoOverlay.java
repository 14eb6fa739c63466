/*
 * Turns OverlayFrame drawing calls into gizmo API calls: each one converts plain coordinates into
 * Vec3 or AABB objects and passes them, with a color or style, to a static Gizmos factory. Every
 * handle is bound once in the constructor, and the per-frame collector method is chosen by
 * release.
 */
package neutron.adapter.common.world;

import java.lang.invoke.MethodHandle;

import neutron.adapter.common.binding.MemberBindings;

/** Draws overlay frames through the vanilla gizmo API. */
final class GizmoOverlay implements OverlayFrame {
    private static final String GIZMOS = "net/minecraft/gizmos/Gizmos#";
    private static final String VEC = "Lnet/minecraft/world/phys/Vec3;";
    private static final String STYLE = "Lnet/minecraft/gizmos/GizmoStyle;";
    private static final String TEXT_STYLE = "Lnet/minecraft/gizmos/TextGizmo$Style;";
    private static final String PROPERTIES = "Lnet/minecraft/gizmos/GizmoProperties;";

    /** Per-frame gizmo collector; its name differs between releases. */
    private static final String COLLECTOR = "net/minecraft/client/renderer/LevelRenderer#collectPerFrame%s()Lnet/minecraft/gizmos/Gizmos$TemporaryCollection;";

    /**
     * All handles are resolved in the constructor, so a missing member fails at construction
     * rather than while drawing.
     */
    private final MethodHandle collect, vec, aabb, line, stroke, cuboid, centered, text;

    GizmoOverlay(MemberBindings bindings, String release) {
        // Releases "26.2" and "26.3" bind collectPerFrameRenderThreadGizmos; every other release
        // string binds collectPerFrameGizmos.
        String perFrame = release.equals("26.2") || release.equals("26.3") ? "RenderThreadGizmos" : "Gizmos";
        collect = bindings.bind(COLLECTOR.formatted(perFrame), MemberBindings.Kind.VIRTUAL);
        vec = bindings.bind("net/minecraft/world/phys/Vec3#<init>(DDD)V", MemberBindings.Kind.CONSTRUCTOR);
        aabb = bindings.bind("net/minecraft/world/phys/AABB#<init>(DDDDDD)V", MemberBindings.Kind.CONSTRUCTOR);
        line = bindings.bind(GIZMOS + "line(" + VEC + VEC + "IF)" + PROPERTIES, MemberBindings.Kind.STATIC);
        stroke = bindings.bind("net/minecraft/gizmos/GizmoStyle#stroke(IF)" + STYLE, MemberBindings.Kind.STATIC);
        cuboid = bindings.bind(GIZMOS + "cuboid(Lnet/minecraft/world/phys/AABB;" + STYLE + ")" + PROPERTIES, MemberBindings.Kind.STATIC);
        centered = bindings.bind("net/minecraft/gizmos/TextGizmo$Style#forColorAndCentered(I)" + TEXT_STYLE, MemberBindings.Kind.STATIC);
        text = bindings.bind(GIZMOS + "billboardText(Ljava/lang/String;" + VEC + TEXT_STYLE + ")" + PROPERTIES, MemberBindings.Kind.STATIC);
    }

    /**
     * Returns the collector's TemporaryCollection as an AutoCloseable, leaving the caller
     * responsible for closing it; the cast fails if that object is not AutoCloseable.
     */
    AutoCloseable collect(Object levelRenderer) throws Throwable {
        return (AutoCloseable) collect.invoke(levelRenderer);
    }

    @Override
    public void line(double x1, double y1, double z1, double x2, double y2, double z2, int color, float width) throws Throwable {
        line.invoke(vec.invoke(x1, y1, z1), vec.invoke(x2, y2, z2), color, width);
    }

    @Override
    public void box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ, int color, float width) throws Throwable {
        // Color and width go into a stroke style passed to cuboid, whereas line takes them as
        // direct arguments.
        cuboid.invoke(aabb.invoke(minX, minY, minZ, maxX, maxY, maxZ), stroke.invoke(color, width));
    }

    @Override
    public void quad(QuadBindings style, double[][] corners, int color) throws Throwable {
        // Only the first four corners are read, each at indices 0 to 2 for x, y and z; fewer
        // corners or shorter arrays throw ArrayIndexOutOfBoundsException.
        Object[] vertices = new Object[4];
        for (int i = 0; i < 4; i++) {
            double[] corner = corners[i];
            vertices[i] = vec.invoke(corner[0], corner[1], corner[2]);
        }
        style.quads.invoke(vertices[0], vertices[1], vertices[2], vertices[3], style.fill.invoke(color));
    }

    @Override
    public void text(MarkerLabel style, String value, double[] position, int color, float size) throws Throwable {
        // The size is multiplied by 16 before the style's scale handle gets it, so a size of 0.5
        // becomes 8.0.
        Object base = style.scale.invoke(centered.invoke(color), size * 16.0F);
        text.invoke(value, vec.invoke(position[0], position[1], position[2]), base);
    }

    /** Camera-facing label at its default scale. */
    @Override
    public void billboard(String value, double x, double y, double z, int color) throws Throwable {
        // Unlike text, this passes the centered color style as is, so no MarkerLabel is needed.
        text.invoke(value, vec.invoke(x, y, z), centered.invoke(color));
    }
}
