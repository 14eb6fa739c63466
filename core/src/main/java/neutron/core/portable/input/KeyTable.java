/*
 * Translates between a modern game's native key and mouse button codes and the core's bindings,
 * and names bindings for display. Bindings keep the core's numbering: keyboard keys are LWJGL 2
 * Keyboard codes (KEY_ESCAPE is 1) and -100 to -1 are mouse buttons 0 to 99 (neutron.spi.Keys),
 * with 0 left, 1 right and 2 middle. GLFW takes GLFW key codes and 0-based GLFW buttons; SDL3 takes
 * SDL3 scancodes and 1-based SDL buttons. A code without a counterpart translates to empty.
 */
package neutron.core.portable.input;

import java.util.HashMap;
import java.util.Map;
import java.util.OptionalInt;

import neutron.spi.Keys;

public final class KeyTable {
    /** Keyboard names by binding; null where a binding has none. */
    private static final String[] NAMES = new String[256];

    public static final KeyTable GLFW = new KeyTable(false);
    /** Release 26.3, whose key events carry SDL3 scancodes. */
    public static final KeyTable SDL3 = new KeyTable(true);

    static {
        key(1, 256, 41, "Escape");
        for (int digit = 0; digit <= 9; digit++) {
            // KEY_1 is 2 and KEY_0 follows KEY_9 as 11; SDL also puts 0 after 9.
            key(digit == 0 ? 11 : digit + 1, '0' + digit, digit == 0 ? 39 : 29 + digit, String.valueOf(digit));
        }
        key(12, 45, 45, "-"); key(13, 61, 46, "="); key(14, 259, 42, "Backspace"); key(15, 258, 43, "Tab");
        letters(16, "QWERTYUIOP");
        key(26, 91, 47, "["); key(27, 93, 48, "]"); key(28, 257, 40, "Enter"); key(29, 341, 224, "Left Control");
        letters(30, "ASDFGHJKL");
        key(39, 59, 51, ";"); key(40, 39, 52, "'"); key(41, 96, 53, "`"); key(42, 340, 225, "Left Shift");
        key(43, 92, 49, "\\");
        letters(44, "ZXCVBNM");
        key(51, 44, 54, ","); key(52, 46, 55, "."); key(53, 47, 56, "/"); key(54, 344, 229, "Right Shift");
        key(55, 332, 85, "Numpad *"); key(56, 342, 226, "Left Alt"); key(57, 32, 44, "Space");
        key(58, 280, 57, "Caps Lock");
        for (int i = 0; i < 10; i++) key(59 + i, 290 + i, 58 + i, "F" + (i + 1));
        key(69, 282, 83, "Num Lock"); key(70, 281, 71, "Scroll Lock");
        // Numpad digits 0 to 9, in the order of their LWJGL 2 codes.
        int[] numpad = {82, 79, 80, 81, 75, 76, 77, 71, 72, 73};
        for (int digit = 0; digit <= 9; digit++) {
            key(numpad[digit], 320 + digit, digit == 0 ? 98 : 88 + digit, "Numpad " + digit);
        }
        key(74, 333, 86, "Numpad -"); key(78, 334, 87, "Numpad +"); key(83, 330, 99, "Numpad .");
        key(87, 300, 68, "F11"); key(88, 301, 69, "F12");
        for (int i = 0; i < 6; i++) key(100 + i, 302 + i, 104 + i, "F" + (i + 13));
        key(113, 308, 110, "F19");
        key(141, 336, 103, "Numpad ="); key(156, 335, 88, "Numpad Enter"); key(157, 345, 228, "Right Control");
        key(181, 331, 84, "Numpad /"); key(183, 283, 70, "Print Screen"); key(184, 346, 230, "Right Alt");
        key(197, 284, 72, "Pause"); key(199, 268, 74, "Home"); key(200, 265, 82, "Up");
        key(201, 266, 75, "Page Up"); key(203, 263, 80, "Left"); key(205, 262, 79, "Right");
        key(207, 269, 77, "End"); key(208, 264, 81, "Down"); key(209, 267, 78, "Page Down");
        key(210, 260, 73, "Insert"); key(211, 261, 76, "Delete"); key(219, 343, 227, "Left Meta");
        key(220, 347, 231, "Right Meta"); key(221, 348, 101, "Menu");
    }

    private final boolean sdl;
    private final Map<Integer, Integer> fromKey = new HashMap<>();
    private final Map<Integer, Integer> toKey = new HashMap<>();

    private KeyTable(boolean sdl) {
        this.sdl = sdl;
    }

    private static void key(int binding, int glfw, int sdl, String name) {
        NAMES[binding] = name;
        GLFW.fromKey.put(glfw, binding);
        GLFW.toKey.put(binding, glfw);
        SDL3.fromKey.put(sdl, binding);
        SDL3.toKey.put(binding, sdl);
    }

    /** A row of letters from first on; GLFW codes are the ASCII capitals, SDL3 counts from A at 4. */
    private static void letters(int first, String row) {
        for (int i = 0; i < row.length(); i++) {
            char letter = row.charAt(i);
            key(first + i, letter, 4 + letter - 'A', String.valueOf(letter));
        }
    }

    public OptionalInt fromKey(int code) {
        return optional(fromKey.get(code));
    }

    public OptionalInt toKey(int binding) {
        return optional(toKey.get(binding));
    }

    /**
     * SDL numbers left 1, middle 2 and right 3, so its 2 and 3 trade places against the bindings'
     * 0 left, 1 right, 2 middle; buttons from 4 on are one higher than their binding button.
     */
    public OptionalInt fromButton(int button) {
        int index = !sdl ? button : button == 2 ? 2 : button == 3 ? 1 : button - 1;
        if (sdl && button < 1 || index < 0 || index >= 100) return OptionalInt.empty();
        return OptionalInt.of(index - 100);
    }

    public OptionalInt toButton(int binding) {
        if (!Keys.isMouse(binding)) return OptionalInt.empty();
        int index = Keys.mouseButton(binding);
        return OptionalInt.of(!sdl ? index : index == 1 ? 3 : index == 2 ? 2 : index + 1);
    }

    private static OptionalInt optional(Integer value) {
        return value == null ? OptionalInt.empty() : OptionalInt.of(value);
    }

    /** "None" for 0, "Button 1" for mouse button 0, the key's name, or "Key " and the code. */
    public static String displayName(int binding) {
        if (binding == 0) return "None";
        if (Keys.isMouse(binding)) return "Button " + (Keys.mouseButton(binding) + 1);
        String name = binding > 0 && binding < NAMES.length ? NAMES[binding] : null;
        return name != null ? name : "Key " + binding;
    }
}
