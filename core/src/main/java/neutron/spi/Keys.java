/*
 * Key binding codes shared by every adapter: positive codes are keyboard keys, and -100 to -1 are
 * mouse buttons 0 to 99.
 */
package neutron.spi;

public final class Keys {
    private Keys() {}

    public static boolean isMouse(int binding) {
        return binding >= -100 && binding < 0;
    }

    /** Mouse button of a mouse binding: -100 is button 0. */
    public static int mouseButton(int binding) {
        return binding + 100;
    }
}
