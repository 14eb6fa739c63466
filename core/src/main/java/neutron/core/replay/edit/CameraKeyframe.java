/*
 * One camera keyframe: the editor time it applies at, the camera position, yaw and pitch in
 * degrees, and the field of view in degrees. CameraPath.sample also returns its interpolated poses
 * in this form.
 */
package neutron.core.replay.edit;

public final class CameraKeyframe {
    public final long timeNanos;
    public final double x;
    public final double y;
    public final double z;
    public final float yaw;
    public final float pitch;
    public final float fov;

    public CameraKeyframe(long timeNanos, double x, double y, double z, float yaw, float pitch, float fov) {
        this.timeNanos = timeNanos;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.fov = fov;
    }

    CameraKeyframe at(long time) {
        return new CameraKeyframe(time, x, y, z, yaw, pitch, fov);
    }
}
