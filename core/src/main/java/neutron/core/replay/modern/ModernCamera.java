/*
 * The replay camera on the modern releases, where the adapter's ReplayCamera moves the view and
 * the session has no entity to carry it: on the keyframed path each update places the camera at the
 * path's sample for the editor time, field of view included, and the pose reads back from the port,
 * so a keyframe takes the camera where it is. Spectating, each update has the port follow the
 * picked player. Leaving either, the port gives the view back. Outside these the game's own camera
 * stays.
 */
package neutron.core.replay.modern;

import java.util.UUID;

import neutron.core.replay.camera.CameraController;
import neutron.core.replay.camera.CameraHost;
import neutron.core.replay.camera.CameraMode;
import neutron.core.replay.edit.CameraKeyframe;
import neutron.core.replay.edit.CameraPath;
import neutron.spi.port.ReplayCamera;

public final class ModernCamera extends CameraController {
    private final ReplayCamera port;

    public ModernCamera(CameraHost host, ReplayCamera port) {
        super(null, host);
        this.port = port;
    }

    @Override
    public void tick(float partialTicks) {
        applyAt(host.editorTimeNanos());
    }

    @Override
    public void applyAt(long editorTimeNanos) {
        if (mode == CameraMode.SPECTATE && spectateTarget != null) follow((UUID) spectateTarget);
        if (mode != CameraMode.PATH) return;
        CameraPath path = host.path();
        CameraKeyframe key = path == null ? null : path.sample(editorTimeNanos, host.interpolation());
        if (key == null) return;
        try {
            port.apply(new ReplayCamera.Pose(key.x, key.y, key.z, key.yaw, key.pitch,
                    Math.max(1.0F, Math.min(179.0F, key.fov))));
        } catch (Exception failed) {
            throw new IllegalStateException("Replay camera unavailable", failed);
        }
    }

    @Override
    public void setMode(CameraMode value) {
        CameraMode left = mode;
        super.setMode(value);
        if (left == mode || left == CameraMode.FREE) return;
        try {
            port.restore();
        } catch (Exception failed) {
            throw new IllegalStateException("Replay camera unavailable", failed);
        }
    }

    /** The view follows the spectated player, whom the session lists by id. */
    private void follow(UUID player) {
        try {
            port.follow(player);
        } catch (Exception failed) {
            throw new IllegalStateException("Replay camera unavailable", failed);
        }
    }

    private ReplayCamera.Pose pose() {
        try {
            return port.pose();
        } catch (Exception failed) {
            throw new IllegalStateException("Replay camera unavailable", failed);
        }
    }

    @Override public double x() { return pose().x; }
    @Override public double y() { return pose().y; }
    @Override public double z() { return pose().z; }
    @Override public float yaw() { return pose().yaw; }
    @Override public float pitch() { return pose().pitch; }
}
