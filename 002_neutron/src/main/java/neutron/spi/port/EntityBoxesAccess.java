/*
 * Outlines entity hit boxes in the world.
 */
package neutron.spi.port;

public interface EntityBoxesAccess {
}
