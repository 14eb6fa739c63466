/*
 * Stateless math for placing world points on screen, working on OpenGL column-major 4×4 matrices
 * passed as FloatBuffers. cameraOffset recovers the camera's position from a view matrix. project
 * sends a point through the view and projection matrices and returns its pixel position and depth,
 * or null when it can't be seen. transform is the shared row-by-vector product used for both.
 */
package neutron.core.module.mods.teamview;

import java.nio.FloatBuffer;

// Pure billboard projection helpers.
final class TeamViewProjection {
    private TeamViewProjection() {
    }

    /**
     * Column-major layout puts row r, column c at index r + 4c, which gives the index mapping
     * below. The camera position is the inverse of the 3×3 rotation block applied to the negated
     * translation. The inverse is built from cofactors (the adjugate) divided by the determinant.
     * For example, an identity rotation with translation (-5, -64, -3) gives (5, 64, 3).
     */
    static double[] cameraOffset(FloatBuffer view) {
        double m00 = view.get(0);
        double m01 = view.get(4);
        double m02 = view.get(8);
        double m10 = view.get(1);
        double m11 = view.get(5);
        double m12 = view.get(9);
        double m20 = view.get(2);
        double m21 = view.get(6);
        double m22 = view.get(10);

        double cofactorX = m11 * m22 - m12 * m21;
        double cofactorY = m12 * m20 - m10 * m22;
        double cofactorZ = m10 * m21 - m11 * m20;
        double determinant = m00 * cofactorX + m01 * cofactorY + m02 * cofactorZ;

        // A singular or non-finite rotation block has no usable inverse, so null is returned
        // instead of dividing by a near-zero determinant.
        if (!Double.isFinite(determinant) || Math.abs(determinant) < 1.0E-8D) {
            return null;
        }

        double x = -view.get(12);
        double y = -view.get(13);
        double z = -view.get(14);

        return new double[]{
                (cofactorX * x
                        + (m02 * m21 - m01 * m22) * y
                        + (m01 * m12 - m02 * m11) * z) / determinant,
                (cofactorY * x
                        + (m00 * m22 - m02 * m20) * y
                        + (m02 * m10 - m00 * m12) * z) / determinant,
                (cofactorZ * x
                        + (m01 * m20 - m00 * m21) * y
                        + (m00 * m11 - m01 * m10) * z) / determinant
        };
    }

    static Point project(
            FloatBuffer view,
            FloatBuffer projection,
            double x,
            double y,
            double z,
            int viewportWidth,
            int viewportHeight
    ) {
        double eyeX = transform(view, 0, x, y, z, 1.0D);
        double eyeY = transform(view, 1, x, y, z, 1.0D);
        double eyeZ = transform(view, 2, x, y, z, 1.0D);
        double clipW = transform(projection, 3, eyeX, eyeY, eyeZ, 1.0D);

        // A w of zero or less means the point is at or behind the eye plane. Dividing by it would
        // flip the point onto the screen, so it is rejected.
        if (clipW <= 0.0D) {
            return null;
        }

        double ndcX = transform(projection, 0, eyeX, eyeY, eyeZ, 1.0D) / clipW;
        double ndcY = transform(projection, 1, eyeX, eyeY, eyeZ, 1.0D) / clipW;
        double ndcZ = transform(projection, 2, eyeX, eyeY, eyeZ, 1.0D) / clipW;

        // Written as a negated inside test so NaN coordinates are rejected too.
        if (!(Math.abs(ndcX) <= 1.0D && Math.abs(ndcY) <= 1.0D && Math.abs(ndcZ) <= 1.0D)) {
            return null;
        }

        // NDC -1..1 maps to pixels 0..size, with y flipped so +1 is the top row. For example,
        // width 800 and ndcX 0.5 give x = 600.
        return new Point(
                (int) Math.round((1.0D + ndcX) * viewportWidth / 2.0D),
                (int) Math.round((1.0D - ndcY) * viewportHeight / 2.0D),
                ndcZ
        );
    }

    /**
     * Dot product of one matrix row (indices row, row+4, row+8, row+12) with the vector (x, y, z,
     * w).
     */
    private static double transform(
            FloatBuffer matrix,
            int row,
            double x,
            double y,
            double z,
            double w
    ) {
        return matrix.get(row) * x
                + matrix.get(row + 4) * y
                + matrix.get(row + 8) * z
                + matrix.get(row + 12) * w;
    }

    /**
     * Pixel position with the origin at the top left, plus NDC depth in -1..1, which the renderer
     * uses for sorting and depth testing.
     */
    static final class Point {
        final int x;
        final int y;
        final double depth;

        Point(int x, int y, double depth) {
            this.x = x;
            this.y = y;
            this.depth = depth;
        }
    }
}
