/*
 * Keeps a stack of 2D affine transforms for canvas drawing and turns the current one into a GL
 * model matrix or a screen-space clip box. push saves a copy of the current transform and then
 * composes onto it, and pop restores that copy, so pushes and pops must pair.
 */
package neutron.adapter.legacy189.drawing;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.ArrayDeque;

/** Pure affine bookkeeping used before the 1.8 legacy GL projection. */
final class CanvasTransform {
    /**
     * Holds copies rather than references, because push mutates current in place.
     */
    private final ArrayDeque<AffineTransform> parents = new ArrayDeque<>();
    private AffineTransform current = new AffineTransform();

    void push(float dx, float dy, float sx, float sy, float degrees) {
        parents.push(new AffineTransform(current));
        current.translate(dx, dy);
        // Translate, then rotate, then scale means a point is scaled first, then rotated, then
        // moved by dx, dy.
        current.rotate(Math.toRadians(degrees));
        current.scale(sx, sy);
    }

    void pop() {
        if (parents.isEmpty()) throw new IllegalStateException("No canvas transform to pop");
        current = parents.pop();
    }

    /** Current affine transform as a column-major GL model matrix. */
    void matrix(float[] m) {
        m[0] = (float) current.getScaleX(); m[1] = (float) current.getShearY();
        m[4] = (float) current.getShearX(); m[5] = (float) current.getScaleY();
        // Only the 2D entries and the z and w diagonal are written; other slots keep what the
        // array held, which stays zero for the array LegacyCanvas reuses.
        m[15] = 1; m[10] = 1; m[12] = (float) current.getTranslateX(); m[13] = (float) current.getTranslateY();
    }

    /** Axis-aligned bounds of the rounded clip rectangle after the current transform. */
    Rectangle clip(float x, float y, float w, float h) {
        if (w <= 0f || h <= 0f) return new Rectangle();
        // Edges are rounded before transforming: x 0.4, w 0.4 gives left 0 and right 1, a
        // one-pixel box, while x 0.6, w 0.3 gives left 1 and right 1, an empty rectangle.
        int left = Math.round(x), top = Math.round(y);
        int right = Math.round(x + w), bottom = Math.round(y + h);
        if (right <= left || bottom <= top) return new Rectangle();
        double[] corners = { left, top, right, top, right, bottom, left, bottom };
        // All four corners are transformed because under rotation any corner can be the extreme
        // one; bounds then grows to include each point.
        current.transform(corners, 0, corners, 0, 4);
        Rectangle bounds = new Rectangle((int) Math.round(corners[0]), (int) Math.round(corners[1]), 0, 0);
        for (int i = 2; i < corners.length; i += 2)
            bounds.add((int) Math.round(corners[i]), (int) Math.round(corners[i + 1]));
        return bounds;
    }
}
