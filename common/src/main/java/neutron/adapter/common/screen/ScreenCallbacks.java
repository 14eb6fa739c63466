/*
 * What a core screen that ModernScreenFactory opens in the game reports back to the session:
 * each frame it draws, its key, character, button and scroll input, and its closing. The input
 * methods return true when the session consumed the event, so the game screen stops handling it.
 */
package neutron.adapter.common.screen;

import neutron.spi.ScreenKind;

/** Session side of the screens the modern factory opens. */
public interface ScreenCallbacks {
    void draw(ScreenKind kind, Object graphics, int x, int y, float partialTick);

    boolean key(ScreenKind kind, int key, int scan, int mods, boolean pressed);

    boolean character(ScreenKind kind, int value, int mods);

    boolean button(ScreenKind kind, double x, double y, int button, int mods, boolean pressed,
            boolean doubleClick);

    boolean scroll(ScreenKind kind, double x, double y, double horizontal, double vertical);

    void closed(ScreenKind kind);

    /** True while the session takes every input of the screen; no release but 26.2 captures. */
    default boolean inputCaptured(ScreenKind kind) { return false; }
}
