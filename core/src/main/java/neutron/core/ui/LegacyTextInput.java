/*
 * Reads modifier keys through LWJGL's Keyboard, or where a modern session hands on which keys are
 * held, from it, and routes one typed character into a TextBuffer.
 */
package neutron.core.ui;

import java.util.function.IntPredicate;

import neutron.core.portable.ui.TextBuffer;

import org.lwjgl.input.Keyboard;

public final class LegacyTextInput {
    /** Whether a key (LWJGL 2 code) is held, where a modern session tells; null reads the Keyboard. */
    private static IntPredicate held;

    private LegacyTextInput() {
    }

    /** Reads held keys from a modern session; the game has no LWJGL 2 Keyboard there. */
    public static void held(IntPredicate keys) {
        held = keys;
    }

    public static boolean shift() {
        return down(Keyboard.KEY_LSHIFT) || down(Keyboard.KEY_RSHIFT);
    }

    /**
     * Ctrl counts only while neither Alt key is held, so a Ctrl+Alt combination is treated as
     * plain typing.
     */
    public static boolean control() {
        return (down(Keyboard.KEY_LCONTROL) || down(Keyboard.KEY_RCONTROL))
                && !down(Keyboard.KEY_LMENU) && !down(Keyboard.KEY_RMENU);
    }

    public static boolean down(int key) {
        if (held != null) return held.test(key);
        // Reports false until the LWJGL keyboard has been created.
        return Keyboard.isCreated() && Keyboard.isKeyDown(key);
    }

    public static void edit(TextBuffer buffer, char character, int key) {
        boolean ctrl = control();
        // A character is inserted only when the buffer did not handle the key and Ctrl is not
        // held.
        if (buffer.key(key, ctrl, shift()) || ctrl) {
            return;
        }
        buffer.type(character);
    }
}
