/*
 * What a renderer offers UiCanvas for one frame. Every call takes the pose that maps canvas pixels
 * to framebuffer pixels and the clip box in framebuffer pixels. fill and blit draw plain and
 * textured rectangles, nativeGui lends the game's GUI graphics to a callback placed at x, y with
 * one unit per canvas pixel, and analyticFill and analyticShadow hand shapes to an analytic
 * pipeline, returning false when none takes them. rootPose is the pose a frame starts from.
 */
package neutron.core.render;

import java.util.function.Consumer;

public interface UiSubmission {
    /** Affine map x' = xx*x + xy*y + dx, y' = yx*x + yy*y + dy. */
    record Pose(double xx, double xy, double dx, double yx, double yy, double dy) {
        public static final Pose IDENTITY = new Pose(1, 0, 0, 0, 1, 0);

        /** A GUI-unit pose in pixel terms: the linear part stays, the translation is multiplied by scale. */
        public static Pose fromGui(float xx, float xy, float dx, float yx, float yy, float dy, double scale) {
            return new Pose(xx, xy, dx * scale, yx, yy, dy * scale);
        }

        /** This pose applied after local. */
        public Pose then(Pose local) {
            return new Pose(
                    xx * local.xx + xy * local.yx, xx * local.xy + xy * local.yy, xx * local.dx + xy * local.dy + dx,
                    yx * local.xx + yy * local.yx, yx * local.xy + yy * local.yy, yx * local.dx + yy * local.dy + dy);
        }

        /** Moves by dx, dy, then rotates by degrees, then scales by sx, sy, before this pose. */
        public Pose then(float dx, float dy, float sx, float sy, float degrees) {
            double radians = Math.toRadians(degrees), cos = Math.cos(radians), sin = Math.sin(radians);
            return then(new Pose(cos * sx, -sin * sy, dx, sin * sx, cos * sy, dy));
        }

        /** The pose that, applied after root, gives this one. */
        public Pose relativeTo(Pose root) {
            double det = root.xx * root.yy - root.xy * root.yx;
            Pose inverse = new Pose(root.yy / det, -root.xy / det, (root.xy * root.dy - root.yy * root.dx) / det,
                    -root.yx / det, root.xx / det, (root.yx * root.dx - root.xx * root.dy) / det);
            return inverse.then(this);
        }
    }

    /** Clip box in framebuffer pixels, right and bottom exclusive. */
    record Clip(int left, int top, int right, int bottom) {
        /** The overlap of both boxes; boxes that do not overlap give an empty box. */
        public Clip intersect(Clip other) {
            int l = Math.max(left, other.left), t = Math.max(top, other.top);
            return new Clip(l, t, Math.max(l, Math.min(right, other.right)), Math.max(t, Math.min(bottom, other.bottom)));
        }
    }

    default Pose rootPose() {
        return Pose.IDENTITY;
    }

    void nativeGui(Pose pose, Clip clip, float x, float y, Consumer<Object> draw);

    void fill(Pose pose, Clip clip, float x, float y, float w, float h, int argb);

    boolean analyticFill(Pose pose, Clip clip, UiFill fill);

    boolean analyticShadow(Pose pose, Clip clip, UiShadow shadow);

    /** Draws the region u, v, sw, sh of a tw by th texture onto x, y, w, h, multiplied by tint. */
    void blit(Pose pose, Clip clip, Object texture, int tw, int th, int u, int v, int sw, int sh,
              float x, float y, float w, float h, int tint);

    /** One blit per glyph; renderers that can batch the glyphs override it. */
    default void blitGlyphs(Pose pose, Clip clip, Object texture, int tw, int th, GlyphBatch batch) {
        for (GlyphBatch.Quad glyph : batch) {
            blit(pose, clip, texture, tw, th, glyph.u, glyph.v, glyph.inkWidth, glyph.inkHeight,
                    glyph.x, glyph.y, glyph.width, glyph.height, glyph.argb);
        }
    }
}
