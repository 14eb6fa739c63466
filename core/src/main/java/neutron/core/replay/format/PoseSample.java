/*
 * One recorded player pose: position in world coordinates plus yaw and pitch in degrees. Pose
 * records, snapshot records and player-state records all carry these five values.
 */
package neutron.core.replay.format;

public final class PoseSample {
    public final double x;
    public final double y;
    public final double z;
    public final float yaw;
    public final float pitch;

    public PoseSample(double x, double y, double z, float yaw, float pitch) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }
}
