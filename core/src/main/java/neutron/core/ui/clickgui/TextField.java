/*
 * Edits one string setting through a TextBuffer and turns the buffer's caret and selection offsets
 * into pixel positions using font widths of the displayed text. The displayed text is the value
 * itself, or for secret settings one '*' for each char. commit passes the text to trySet and keeps
 * the invalid flag when it is rejected. The flag is cleared by the first key that changes the
 * text.
 */
package neutron.core.ui.clickgui;

import java.util.Arrays;

import neutron.core.module.settings.StringSetting;
import neutron.core.portable.ui.TextBuffer;
import neutron.core.ui.LegacyTextInput;
import neutron.core.ui.render.FontRenderer;

/**
 * One active editor for a {@link StringSetting}. The {@link TextBuffer} owns text, caret, and
 * selection; this class maps them to {@link FontRenderer} widths and masks secret values.
 *
 * @implNote Mutable render/input-thread state. Validation feedback is kept until an edit changes
 *           the text.
 */
final class TextField {
    final StringSetting setting;
    private final TextBuffer buffer;
    /**
     * Horizontal scroll offset, read and written by the drawing code outside this class.
     */
    float scroll;
    boolean invalid;

    TextField(StringSetting setting) {
        this.setting = setting;
        buffer = new TextBuffer(setting.get(), setting.getMaxLength(), setting.isSecret());
    }

    String display() {
        return display(setting, buffer.value());
    }

    static String display(StringSetting setting, String value) {
        if (!setting.isSecret()) return value;
        // The mask has the same UTF-16 length as the value, so buffer offsets index the displayed
        // string directly.
        char[] mask = new char[value.length()];
        Arrays.fill(mask, '*');
        return new String(mask);
    }

    float selectionStart(FontRenderer font, String display) {
        return font.width(display.substring(0, buffer.start()));
    }

    float selectionEnd(FontRenderer font, String display) {
        return font.width(display.substring(0, buffer.end()));
    }

    float caretX(FontRenderer font, String display) {
        return font.width(display.substring(0, buffer.caret()));
    }

    void moveCaret(FontRenderer font, float x) {
        String display = display();
        // Binary search over code point counts for the longest prefix whose drawn width is at most
        // x, so a surrogate pair is never split. With widths 6, 12 and 18 for "a", "ab" and "abc",
        // x = 13 gives low = 2, putting the caret after "ab". Any x left of the first glyph gives
        // 0.
        String value = buffer.value(); int low = 0, high = value.codePointCount(0, value.length());
        // mid rounds up so that low = mid always moves forward and the loop ends.
        while (low < high) { int mid = (low + high + 1) / 2,
                offset = value.offsetByCodePoints(0, mid);
            if (font.width(display.substring(0, offset)) <= x) low = mid; else high = mid - 1; }
        // The shift state is passed so the buffer can extend the selection instead of collapsing
        // it.
        buffer.move(value.offsetByCodePoints(0, low), LegacyTextInput.shift());
    }

    boolean commit() {
        invalid = !setting.trySet(buffer.value());
        return !invalid;
    }

    void keyTyped(char character, int key) {
        String previous = buffer.value();
        LegacyTextInput.edit(buffer, character, key);
        // Only a real text change clears the invalid flag. Caret moves and rejected keys keep the
        // feedback visible.
        if (!previous.equals(buffer.value())) invalid = false;
    }
}
