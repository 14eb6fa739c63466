/*
 * Projects a camera-relative point to integer window pixels using column-major modelview and
 * projection matrices. It returns null when the point is behind the camera or outside the x/y
 * range of the view. With onlyNear set, it also returns null when the point lies more than 12
 * degrees off the view axis; looking makes the same test from a yaw and pitch.
 */
package neutron.core.module.mods.waypoints;

import java.nio.FloatBuffer;

final class WaypointProjection {
    /**
     * Squared cosine, so the cone test can compare squared lengths without a square root.
     */
    private static final double LOOK_COSINE_SQUARED = Math.pow(Math.cos(Math.toRadians(12)), 2);

    /** Whether the eye-relative point lies within 12 degrees of the view that yaw and pitch give. */
    static boolean looking(double x, double y, double z, float yaw, float pitch) {
        double yawAngle = Math.toRadians(yaw), pitchAngle = Math.toRadians(pitch);
        // The front vector of yaw 0 is +Z, and a positive pitch tips it down.
        double along = -Math.sin(yawAngle) * Math.cos(pitchAngle) * x - Math.sin(pitchAngle) * y
                + Math.cos(yawAngle) * Math.cos(pitchAngle) * z;
        return along > 0 && along * along >= LOOK_COSINE_SQUARED * (x * x + y * y + z * z);
    }

    static Point project(FloatBuffer view, FloatBuffer perspective, double x, double y, double z,
                         int width, int height, boolean onlyNear) {
        double cameraX = transform(view, 0, x, y, z, 1);
        double cameraY = transform(view, 1, x, y, z, 1);
        double cameraZ = transform(view, 2, x, y, z, 1);
        // The camera looks down negative Z, so z >= -0.05 means behind or too close. The cone
        // check is cz² < cos²(12°)·|v|²; squaring is safe because cz is known to be negative here.
        if (cameraZ >= -0.05 || (onlyNear
                && cameraZ * cameraZ < LOOK_COSINE_SQUARED
                * (cameraX * cameraX + cameraY * cameraY + cameraZ * cameraZ))) {
            return null;
        }
        double clipW = transform(perspective, 3, cameraX, cameraY, cameraZ, 1);
        if (clipW <= 0) {
            return null;
        }
        double ndcX = transform(perspective, 0, cameraX, cameraY, cameraZ, 1) / clipW;
        double ndcY = transform(perspective, 1, cameraX, cameraY, cameraZ, 1) / clipW;
        if (Math.abs(ndcX) > 1 || Math.abs(ndcY) > 1) {
            return null;
        }
        // Maps NDC -1..1 to 0..width, with y flipped for a top-left origin: ndcX 0 at width 800
        // gives 400, and ndcY 0.5 at height 600 gives 150.
        return new Point((int) Math.round((1 + ndcX) * width / 2),
                (int) Math.round((1 - ndcY) * height / 2));
    }
    /**
     * Column-major storage puts element (row, col) at col * 4 + row, so this is one row of the
     * matrix times the vector.
     */
    private static double transform(FloatBuffer m, int row, double x, double y, double z, double w) {
        return m.get(row) * x + m.get(row + 4) * y + m.get(row + 8) * z + m.get(row + 12) * w;
    }

    static final class Point {
        final int x;
        final int y;
        Point(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }
}
