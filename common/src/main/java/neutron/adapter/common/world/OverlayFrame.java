/*
 * One frame of world overlay drawing, in world coordinates. BufferedOverlay implements it over the
 * vertex buffers of 1.20.1 and 1.21.4, GizmoOverlay over the gizmo API of later releases; the
 * commands layers record (markers, TNT labels, entity boxes) draw through it without knowing
 * which one runs.
 */
package neutron.adapter.common.world;

/** World-space drawing primitives of one overlay frame. */
interface OverlayFrame {
    void line(double fromX, double fromY, double fromZ, double toX, double toY, double toZ,
              int argb, float width) throws Throwable;

    void box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
             int argb, float width) throws Throwable;

    /** A filled quad through the four corners, each {x, y, z}. */
    void quad(QuadBindings style, double[][] corners, int argb) throws Throwable;

    /** Text centred at worldPos, at the given world size per font unit. */
    void text(MarkerLabel style, String label, double[] worldPos, int argb, float scale) throws Throwable;

    /** Camera-facing text at its default scale. */
    void billboard(String label, double x, double y, double z, int argb) throws Throwable;
}
