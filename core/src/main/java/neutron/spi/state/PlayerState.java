/*
 * Snapshot of the local player for the core: position, view angles, flight, and the biome and
 * dimension ids it is in.
 */
package neutron.spi.state;

public final class PlayerState {
    public final double x, y, z;
    public final float yaw, pitch;
    public final boolean flying;
    public final String biomeName;
    /** Namespaced dimension id such as "minecraft:overworld". */
    public final String dimensionId;

    public PlayerState(double x, double y, double z, float yaw, float pitch, boolean flying,
                       String biomeName, String dimensionId) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.flying = flying;
        this.biomeName = biomeName;
        this.dimensionId = dimensionId;
    }
}
