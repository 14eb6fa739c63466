/*
 * Turns the game's raw mouse input option on, and back to what it was.
 */
package neutron.spi.port;

public interface RawInputAccess {
    void enable();

    void restore();
}
