/*
 * What the crosshair points at, for a block info overlay.
 */
package neutron.spi.port;

public interface CrosshairTargetAccess {
    /** The name of the block or entity the crosshair points at, or null for nothing. */
    String target();
}
