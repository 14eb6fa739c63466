/*
 * Holds one read-only snapshot of the local player's coordinates, yaw, flying flag and biome name,
 * all set once by the constructor.
 */
package neutron.core.game;

/** Immutable local-player state. */
public final class PlayerState
{
    public final double x, y, z;
    public final float yaw;
    public final boolean flying;
    public final String biomeName;

    public PlayerState(final double x, final double y, final double z, final float yaw,
                final boolean flying, final String biomeName)
    {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.flying = flying;
        this.biomeName = biomeName;
    }
}
