/*
 * One line of editable text with a caret and a selection, kept as UTF-16 offsets that never split
 * a surrogate pair. The selection runs between the anchor and the caret; start and end give it in
 * order. key handles LWJGL 2 key codes for moving, deleting and the clipboard (Ctrl+A, C, X, V)
 * and reports whether it used the key; type inserts one printable character. Text never grows past
 * the limit. A secret buffer is never copied or cut to the clipboard, and word steps jump over it
 * whole.
 */
package neutron.core.portable.ui;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;

public final class TextBuffer {
    private static final int BACK = 14, DELETE = 211, LEFT = 203, RIGHT = 205, HOME = 199, END = 207;
    private static final int A = 30, C = 46, V = 47, X = 45;

    private final int limit;
    private final boolean secret;
    private String value;
    private int caret, anchor;

    public TextBuffer(String value, int limit, boolean secret) {
        this.limit = limit;
        this.secret = secret;
        reset(value);
    }

    public String value() {
        return value;
    }

    public int caret() {
        return caret;
    }

    public int start() {
        return Math.min(caret, anchor);
    }

    public int end() {
        return Math.max(caret, anchor);
    }

    /** Replaces the text and puts the caret at its end with nothing selected. */
    public void reset(String text) {
        value = text;
        caret = anchor = text.length();
    }

    public void selectAll() {
        anchor = 0;
        caret = value.length();
    }

    /** Moves the caret to offset; extend keeps the anchor so the selection grows. */
    public void move(int offset, boolean extend) {
        caret = Math.max(0, Math.min(offset, value.length()));
        if (!extend) anchor = caret;
    }

    public boolean key(int key, boolean control, boolean shift) {
        switch (key) {
            case LEFT:
                if (!shift && start() != end()) move(start(), false);
                else move(control ? word(-1) : step(-1), shift);
                return true;
            case RIGHT:
                if (!shift && start() != end()) move(end(), false);
                else move(control ? word(1) : step(1), shift);
                return true;
            case HOME:
                move(0, shift);
                return true;
            case END:
                move(value.length(), shift);
                return true;
            case BACK:
            case DELETE:
                if (start() == end()) {
                    int forward = key == DELETE ? 1 : -1;
                    anchor = control ? word(forward) : step(forward);
                }
                replace("");
                return true;
            default:
                break;
        }
        if (!control) return false;
        switch (key) {
            case A:
                selectAll();
                return true;
            case C:
            case X:
                if (secret || start() == end()) return true;
                copy(value.substring(start(), end()));
                if (key == X) replace("");
                return true;
            case V:
                replace(paste());
                return true;
            default:
                return false;
        }
    }

    /** Control characters are ignored; the character replaces the selection. */
    public void type(char character) {
        if (Character.isISOControl(character)) return;
        replace(String.valueOf(character));
    }

    /** Puts text in place of the selection, cut short so the whole stays within the limit. */
    private void replace(String text) {
        int from = start(), to = end();
        int room = limit - (value.length() - (to - from));
        if (text.length() > room) {
            text = text.substring(0, Math.max(0, room));
            if (!text.isEmpty() && Character.isHighSurrogate(text.charAt(text.length() - 1)))
                text = text.substring(0, text.length() - 1);
        }
        if (text.isEmpty() && from == to) return;
        value = value.substring(0, from) + text + value.substring(to);
        caret = anchor = from + text.length();
    }

    /** The offset one code point before (-1) or after (1) the caret. */
    private int step(int direction) {
        if (direction < 0) return caret == 0 ? 0 : value.offsetByCodePoints(caret, -1);
        return caret == value.length() ? caret : value.offsetByCodePoints(caret, 1);
    }

    /** The start of the previous word or the end of the next one; a secret text is one word. */
    private int word(int direction) {
        if (secret) return direction < 0 ? 0 : value.length();
        int i = caret;
        if (direction < 0) {
            while (i > 0 && value.charAt(i - 1) == ' ') i--;
            while (i > 0 && value.charAt(i - 1) != ' ') i--;
        } else {
            while (i < value.length() && value.charAt(i) == ' ') i++;
            while (i < value.length() && value.charAt(i) != ' ') i++;
        }
        return i;
    }

    private static void copy(String text) {
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
        } catch (RuntimeException unavailable) {
            // No system clipboard (headless or busy): nothing is copied.
        }
    }

    /** The clipboard's text without control characters; empty when it holds none. */
    private static String paste() {
        try {
            Object data = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            StringBuilder text = new StringBuilder();
            for (char c : String.valueOf(data).toCharArray()) if (!Character.isISOControl(c)) text.append(c);
            return text.toString();
        } catch (Exception unavailable) {
            return "";
        }
    }
}
