/*
 * Session events that take keys pressed while a core screen is open, with their modifiers, and
 * may consume a native key before the game handles it.
 */
package neutron.spi;

public interface ScreenKeyEvents extends SessionEvents {
    /** True when the key was taken and the game must not handle it. */
    boolean consumeNativeKey(int binding, boolean pressed, boolean repeat, int modifiers);

    /** A key pressed in a core screen; without other handling it is an ordinary key. */
    default void screenKey(int binding, boolean pressed, boolean repeat, int modifiers) {
        key(binding, pressed, repeat);
    }

    /** Sends a screen key to events, as a plain key when they do not take screen keys. */
    static void dispatch(SessionEvents events, int binding, boolean pressed, boolean repeat, int modifiers) {
        if (events instanceof ScreenKeyEvents keys) keys.screenKey(binding, pressed, repeat, modifiers);
        else events.key(binding, pressed, repeat);
    }
}
