/*
 * What the crosshair points at, for a block info overlay.
 */
package neutron.spi.port;

public interface CrosshairTargetAccess {
}
