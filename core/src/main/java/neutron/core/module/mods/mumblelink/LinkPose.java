/*
 * Turns either a yaw and pitch or a view matrix into a Mumble pose, which is a position plus unit
 * front and top vectors. fromEntity uses trigonometry directly. fromCamera inverts the matrix's
 * 3×3 part to map the view-space forward and up axes back to world space.
 */
package neutron.core.module.mods.mumblelink;

import java.nio.FloatBuffer;

import neutron.core.game.RenderAccess;
import neutron.spi.port.G2mMumblePose;

/** Builds Mumble link poses from an entity's rotation or a camera view matrix. */
final class LinkPose {
    private LinkPose() {
    }

    /** Builds a pose at the given eye position. */
    static G2mMumblePose.Pose fromEntity(RenderAccess.Vec eyes, float yaw, float pitch) {
        return fromEntity(eyes.x, eyes.y, eyes.z, yaw, pitch);
    }

    /** Minecraft yaw 0 faces south and +90 faces west. */
    static G2mMumblePose.Pose fromEntity(double x, double y, double z, float yaw, float pitch) {
        double radYaw = Math.toRadians(yaw);
        double radPitch = Math.toRadians(pitch);
        double horizontalYaw = Math.sin(radYaw);
        double depthYaw = Math.cos(radYaw);
        double verticalPitch = Math.sin(radPitch);
        double horizontalPitch = Math.cos(radPitch);

        // Example: yaw 0 with pitch 0 gives front (0, 0, 1) and top (0, 1, 0), yaw 90 turns front
        // to (-1, 0, 0), and positive pitch tips front downward.
        double frontX = -horizontalYaw * horizontalPitch, frontY = -verticalPitch, frontZ = depthYaw * horizontalPitch;
        // Top is front pitched up a further 90 degrees, so for any yaw and pitch it is a unit
        // vector perpendicular to front.
        double topX = -horizontalYaw * verticalPitch, topY = horizontalPitch, topZ = depthYaw * verticalPitch;

        return new G2mMumblePose.Pose(x, y, z,
                frontX, frontY, frontZ,
                topX, topY, topZ);
    }

    /**
     * Inverts a column-major camera view matrix into a pose; returns null when
     * the matrix cannot be inverted.
     */
    static G2mMumblePose.Pose fromCamera(FloatBuffer view, double x, double y, double z) {
        // In column-major order, indices 0-2, 4-6 and 8-10 are the first three columns of the
        // rotation part, and 12-14 are the translation.
        Vector xAxis = new Vector(view.get(0), view.get(1), view.get(2));
        Vector yAxis = new Vector(view.get(4), view.get(5), view.get(6));
        Vector zAxis = new Vector(view.get(8), view.get(9), view.get(10));
        // With columns a, b and c, the rows of the inverse are b×c, c×a and a×b divided by
        // a·(b×c); xCross, yCross and zCross become those rows.
        Vector xCross = yAxis.cross(zAxis);
        double determinant = xAxis.dot(xCross);
        if (!Double.isFinite(determinant) || Math.abs(determinant) < 1.0e-8) {
            return null;
        }
        xCross = xCross.scale(1.0 / determinant);
        Vector yCross = zAxis.cross(xAxis).scale(1.0 / determinant);
        Vector zCross = xAxis.cross(yAxis).scale(1.0 / determinant);
        Vector translation = new Vector(view.get(12), view.get(13), view.get(14));
        // The camera sits at the view-space origin, which maps back to minus the inverse applied
        // to the translation, offset by the given x, y and z.
        Vector position = new Vector(x - xCross.dot(translation), y - yCross.dot(translation), z - zCross.dot(translation));

        // Front is the inverse applied to view-space (0, 0, -1), which is its third column
        // negated; top is the inverse applied to (0, 1, 0).
        Vector front = new Vector(-xCross.z, -yCross.z, -zCross.z).normalized();
        Vector top = new Vector(xCross.y, yCross.y, zCross.y);
        // Removing top's component along front keeps the two perpendicular even when the matrix
        // carries scale or shear.
        top = top.minus(front.scale(front.dot(top))).normalized();
        return new G2mMumblePose.Pose(position.x, position.y, position.z,
                front.x, front.y, front.z, top.x, top.y, top.z);
    }

    private static final class Vector {
        final double x;
        final double y;
        final double z;

        Vector(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        private double dot(Vector other) {
            return x * other.x + y * other.y + z * other.z;
        }

        private Vector cross(Vector other) {
            return new Vector(y * other.z - z * other.y,
                    z * other.x - x * other.z,
                    x * other.y - y * other.x);
        }

        private Vector scale(double amount) {
            return new Vector(x * amount, y * amount, z * amount);
        }

        private Vector minus(Vector other) {
            return new Vector(x - other.x, y - other.y, z - other.z);
        }

        private Vector normalized() {
            return scale(1.0 / Math.sqrt(dot(this)));
        }
    }
}
