/*
 * Projects a world point to window pixels using the column-major view and projection matrices
 * captured for the frame. The point is moved into eye space and rejected if it lies behind the
 * camera. When the hit carries a face normal, the point is pushed off the face along it, far
 * enough for the label's pixel extent to clear the face but capped. The result is culled against
 * the clip cube, given a slightly biased depth, and returned with y flipped to window rows.
 */
package neutron.core.module.mods.markers;

import java.nio.FloatBuffer;

import neutron.spi.port.WorldMarkers;

/** Projects one waypoint from the matrices captured for the current frame. */
final class MarkerProjection {
    /**
     * Eye-space distance added to z before depth is computed, so the label's depth sits just
     * toward the viewer from the surface.
     */
    private static final double SURFACE_BIAS = 0.006;
    /** Upper bound on how far a label is pushed off the hit face along its normal. */
    private static final double MAX_FACE_CLEARANCE = 0.125;

    static Point project(FloatBuffer view, FloatBuffer perspective, WorldMarkers.Point hit,
            double originX, double originY, double originZ, int width, int height,
            int halfWidth, int above, int below) {
        double x = hit.x - originX, y = hit.y - originY, z = hit.z - originZ;
        double eyeX = transform(view, 0, x, y, z, 1);
        double eyeY = transform(view, 1, x, y, z, 1);
        double eyeZ = transform(view, 2, x, y, z, 1);
        double w = transform(perspective, 3, eyeX, eyeY, eyeZ, 1);
        // Non-positive clip w means the point is behind the eye; the negated test also rejects
        // NaN.
        if (!(w > 0)) return null;

        if (hit.nx != 0 || hit.ny != 0 || hit.nz != 0) {
            // The normal is transformed with w = 0 so the view translation does not move it.
            double normalX = transform(view, 0, hit.nx, hit.ny, hit.nz, 0);
            double normalY = transform(view, 1, hit.nx, hit.ny, hit.nz, 0);
            double normalZ = transform(view, 2, hit.nx, hit.ny, hit.nz, 0);
            // Entries 0 and 5 are the projection's x and y scale, so one eye unit at clip w spans
            // pixelsX / (2w) pixels horizontally.
            double pixelsX = width * Math.abs(perspective.get(0));
            double pixelsY = height * Math.abs(perspective.get(5));
            if (pixelsX > 0 && pixelsY > 0) {
                double horizontal = halfWidth * Math.abs(normalX) * 2 * w / pixelsX;
                // A normal pointing up needs clearance for the part below the point, one pointing
                // down for the part above it.
                double vertical = Math.max(below * normalY, -above * normalY) * 2 * w / pixelsY;
                double clearance = Math.min(MAX_FACE_CLEARANCE, horizontal + vertical + 0.001);
                eyeX += normalX * clearance;
                eyeY += normalY * clearance;
                eyeZ += normalZ * clearance;
                // The point has moved, so clip w is recomputed and checked again.
                w = transform(perspective, 3, eyeX, eyeY, eyeZ, 1);
                if (!(w > 0)) return null;
            }
        }

        double ndcX = transform(perspective, 0, eyeX, eyeY, eyeZ, 1) / w;
        double ndcY = transform(perspective, 1, eyeX, eyeY, eyeZ, 1) / w;
        double ndcZ = transform(perspective, 2, eyeX, eyeY, eyeZ, 1) / w;
        // Anything outside the cube, including beyond the far plane, is dropped; the negated form
        // also drops NaN.
        if (!(Math.abs(ndcX) <= 1 && Math.abs(ndcY) <= 1 && Math.abs(ndcZ) <= 1)) return null;

        double biasedZ = eyeZ + SURFACE_BIAS;
        double biasedW = transform(perspective, 3, eyeX, eyeY, biasedZ, 1);
        // Falls back to the unbiased depth when the biased point leaves the front of the camera,
        // and clamps at -1 so it never passes the near plane.
        double depth = biasedW > 0
                ? Math.max(-1, transform(perspective, 2, eyeX, eyeY, biasedZ, 1) / biasedW)
                : ndcZ;
        // NDC -1..1 maps to 0..width; y is flipped because window rows grow downward, so ndcX 0
        // with width 1920 gives 960.
        return new Point((int) Math.round((ndcX + 1) * width / 2),
                (int) Math.round((1 - ndcY) * height / 2), depth);
    }

    /**
     * Column-major layout: element (row, col) is at row + 4*col, so this is one row of the matrix
     * times (x, y, z, w).
     */
    private static double transform(FloatBuffer matrix, int row, double x, double y,
            double z, double w) {
        return matrix.get(row) * x + matrix.get(row + 4) * y
                + matrix.get(row + 8) * z + matrix.get(row + 12) * w;
    }

    static final class Point {
        final int x, y;
        final double depth;

        private Point(int x, int y, double depth) {
            this.x = x;
            this.y = y;
            this.depth = depth;
        }
    }
}
