/*
 * Shows the player from the front while held.
 */
package neutron.spi.port;

public interface FrontViewAccess {
    void front(boolean held);
}
