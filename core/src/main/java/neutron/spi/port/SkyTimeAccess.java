/*
 * Shows the overworld sky at a chosen time of day. A null policy gives the game's sky back.
 */
package neutron.spi.port;

public interface SkyTimeAccess {
    void time(Policy policy);

    interface Policy {
        /** Time of day in ticks, 24000 to a day. */
        double ticks();

        /** The horizon value to use for the game's value. */
        double horizon(double vanilla);
    }
}
