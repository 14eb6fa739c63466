/*
 * Waypoints drawn in the world and on the HUD; handed out only while the projection, world
 * overlay, HUD, tick and key hooks are all active.
 */
package neutron.spi.port;

public interface WaypointAccess {
    /** True while the client hides its HUD. */
    boolean hudHidden();
}
