/*
 * Turns UTF-16 units and raw scalars into code points for a text consumer, joining a high
 * surrogate with the unit that follows it, and scales scroll positions from GUI to framebuffer
 * coordinates.
 */
package neutron.adapter.common.input;

import java.util.function.IntConsumer;

import neutron.spi.SessionEvents;

public final class ScreenInput {
    /**
     * Pending high surrogate, or 0 when none is waiting.
     */
    private char high;

    public void reset() { high = 0; }

    public boolean character(char unit, IntConsumer text) {
        char previous = high;
        // Cleared before every unit, so a high surrogate not followed directly by a low one is
        // dropped.
        high = 0;
        if (Character.isHighSurrogate(unit)) {
            high = unit;
            return true;
        }
        if (Character.isLowSurrogate(unit)) {
            // A low surrogate with no pending high one is rejected.
            if (previous == 0) return false;
            text.accept(Character.toCodePoint(previous, unit));
            return true;
        }
        text.accept(unit);
        return true;
    }

    public boolean codePoint(int scalar, IntConsumer text) {
        reset();
        // Rejects values beyond the Unicode range and lone surrogate values.
        if (!Character.isValidCodePoint(scalar) || scalar >= 0xd800 && scalar <= 0xdfff) return false;
        text.accept(scalar);
        return true;
    }

    public static void scroll(SessionEvents events, double x, double y, double vertical,
                              int guiWidth, int guiHeight, int framebufferWidth, int framebufferHeight) {
        if (guiWidth <= 0 || guiHeight <= 0 || framebufferWidth <= 0 || framebufferHeight <= 0
                || vertical == 0D || !Double.isFinite(vertical)) return;
        // For example, x 100 with guiWidth 854 and framebufferWidth 1708 gives 200.
        events.scroll((float) (x * framebufferWidth / guiWidth),
                      (float) (y * framebufferHeight / guiHeight), vertical);
    }
}
