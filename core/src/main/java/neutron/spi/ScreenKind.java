/*
 * The core screens an adapter can open: the click GUI and the replay screen.
 */
package neutron.spi;

public enum ScreenKind {
    CLICK_GUI,
    REPLAY
}
