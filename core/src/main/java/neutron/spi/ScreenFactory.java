/*
 * Opens and closes the core's screens in the game.
 */
package neutron.spi;

public interface ScreenFactory {
    boolean supports(ScreenKind kind);

    void open(ScreenKind kind);

    boolean isCurrent(ScreenKind kind);

    void closeIfCurrent(ScreenKind kind);
}
