/*
 * Scales the player's flight speed by one multiplier.
 */
package neutron.spi.port;

import neutron.spi.HookInstaller;

public interface FlyBoostAccess {
    boolean available(HookInstaller installer);

    void flightMultiplier(float multiplier);
}
