/*
 * The scoreboard sidebar as a Hypixel feature sees it. Handed out whenever the sidebar backend
 * bound, without its draw hook; no member is called through this port in the code yet.
 */
package neutron.spi.port;

public interface HypixelSidebar {
}
