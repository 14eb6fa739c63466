/*
 * Caps the delay between repeated item uses.
 */
package neutron.spi.port;

public interface UseDelayAccess {
    void capDelay(int ticks);
}
