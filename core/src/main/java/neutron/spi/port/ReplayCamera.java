/*
 * The client camera during replay playback: it either follows a recorded player or is moved from
 * pose to pose, and restore gives the view back.
 */
package neutron.spi.port;

import java.util.Map;
import java.util.UUID;

public interface ReplayCamera {
    /** Pose of the current camera entity. */
    Pose pose() throws Exception;

    Pose playerPose() throws Exception;

    /** Names of the world's players by id, in the world's order. */
    Map<UUID, String> players() throws Exception;

    /** False when no player has the id. */
    boolean follow(UUID id) throws Exception;

    void apply(Pose pose) throws Exception;

    void restore() throws Exception;

    void hideHud(boolean hidden) throws Exception;

    /** Position, rotation in degrees and field of view. */
    final class Pose {
        public final double x;
        public final double y;
        public final double z;
        public final float yaw;
        public final float pitch;
        public final float fov;

        public Pose(double x, double y, double z, float yaw, float pitch, float fov) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            this.fov = fov;
        }
    }
}
