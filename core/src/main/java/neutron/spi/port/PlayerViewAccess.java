/*
 * The camera mode and the local player's speed.
 */
package neutron.spi.port;

public interface PlayerViewAccess {
    boolean firstPerson();

    /** Blocks per second over the last tick, NaN without a player. */
    double speed();
}
