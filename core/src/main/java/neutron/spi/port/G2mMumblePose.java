/*
 * Positional audio: the avatar's and camera's position with unit front and top vectors, and the
 * server address.
 */
package neutron.spi.port;

public interface G2mMumblePose {
    /** Null without a player. */
    Pose avatar();

    /** Null when not known. */
    Pose camera();

    /** Null when not known. */
    String remoteAddress();

    record Pose(double x, double y, double z, double frontX, double frontY, double frontZ,
            double topX, double topY, double topZ) {
    }
}
