/*
 * Session events that can claim a key binding for Quickplay before the game sees it.
 */
package neutron.spi;

public interface QuickplayKeyEvents extends SessionEvents {
    boolean claimsQuickplayKey(int binding);
}
