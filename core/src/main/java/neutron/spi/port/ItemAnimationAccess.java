/*
 * Stops the animated clock and compass item textures.
 */
package neutron.spi.port;

public interface ItemAnimationAccess {
    void pauseItems(boolean clock, boolean compass);
}
