/*
 * Draws world-space overlay layers; handed out only while the world overlay hook is active.
 */
package neutron.spi.port;

public interface WorldOverlay {
}
