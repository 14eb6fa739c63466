/*
 * Makes the game's locator bar treat waypoints as present while suppressed is set.
 */
package neutron.spi.port;

public interface LocatorBarAccess {
    void suppress(boolean suppressed);
}
