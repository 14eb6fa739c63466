/*
 * Reads modifier keys through LWJGL's Keyboard and routes one typed character into a TextBuffer.
 */
package neutron.core.ui;

import neutron.core.portable.ui.TextBuffer;

import org.lwjgl.input.Keyboard;

public final class LegacyTextInput {
    private LegacyTextInput() {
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

    private static boolean down(int key) {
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
