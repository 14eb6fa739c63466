/*
 * Holds the sprint and sneak keys down while in game with no screen open.
 */
package neutron.spi.port;

public interface ToggleSprintAccess {
    void hold(boolean sprint, boolean sneak);
}
