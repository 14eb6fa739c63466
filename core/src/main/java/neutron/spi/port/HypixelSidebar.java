/*
 * The scoreboard sidebar as a Hypixel feature sees it. Handed out whenever the sidebar backend
 * bound, without its draw hook.
 */
package neutron.spi.port;

public interface HypixelSidebar {
    void replacement(SidebarAccess.Replacement replacement);
}
