/*
 * The strip of key hints along the bottom of the HUD editor, ending in a button that rebinds the
 * key which opens the editor. draw lays the strip out and keeps its geometry, so contains and
 * click test against the last drawn frame. A click on the button starts capturing; the next key
 * given to key is bound (Backspace or Delete unbind, Escape cancels), unless it is the reserved
 * menu key and that is not allowed.
 */
package neutron.core.portable.hudedit;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import neutron.core.portable.input.KeyTable;
import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFrame;
import neutron.core.ui.theme.Theme;

public final class ShortcutBar {
    private static final String[][] HINTS = {
        {"Drag", "Move"}, {"Scroll", "Scale"}, {"Arrows", "Nudge"}, {"H", "Hidden"}, {"Esc", "Done"},
    };
    private static final float HEIGHT = 30, PAD = 10, GAP = 14, MARGIN = 10;

    private final IntSupplier key;
    private final IntConsumer rebind;
    private boolean capturing;
    private String note;
    private PixelRect bar, button;

    public ShortcutBar(IntSupplier key, IntConsumer rebind) {
        this.key = key;
        this.rebind = rebind;
    }

    /** Ends a capture and forgets the last layout. */
    public void close() {
        capturing = false;
        note = null;
        bar = button = null;
    }

    public boolean capturing() {
        return capturing;
    }

    public boolean contains(float x, float y) {
        return bar != null && bar.contains(x, y);
    }

    /** Consumes any click on the strip; a left click on the button toggles capturing. */
    public boolean click(float x, float y, int button) {
        if (!contains(x, y)) {
            capturing = false;
            return false;
        }
        if (button == 0 && this.button.contains(x, y)) {
            capturing = !capturing;
            note = null;
        }
        return true;
    }

    public void key(int code, int reserved, boolean allowReserved) {
        if (!capturing) return;
        capturing = false;
        if (code == 1) return;
        int binding = code == 14 || code == 211 ? 0 : code;
        if (binding != 0 && binding == reserved && !allowReserved) {
            note = "Used by the menu";
            return;
        }
        note = null;
        rebind.accept(binding);
    }

    public void draw(UiFrame ui, int accent, float mx, float my) {
        String label = capturing ? "Press a key" : note != null ? note : "Editor key: " + KeyTable.displayName(key.getAsInt());
        float width = PAD;
        for (String[] hint : HINTS) width += hintWidth(ui, hint) + GAP;
        float buttonWidth = ui.canvas.textWidth("medium", 13, label) + 2 * PAD;
        width += buttonWidth + PAD;
        float x = (ui.width - width) / 2, y = ui.height - HEIGHT - MARGIN;
        bar = new PixelRect(x, y, width, HEIGHT);
        ui.canvas.rounded(x, y, width, HEIGHT, 8, 0xEE101010);
        ui.canvas.ring(x, y, width, HEIGHT, 8, 1, 0x14FFFFFF);
        float cx = x + PAD, cy = y + HEIGHT / 2;
        for (String[] hint : HINTS) {
            float keyWidth = ui.canvas.textWidth("key", 11, hint[0]) + 8;
            ui.canvas.rounded(cx, cy - 9, keyWidth, 18, 4, 0xFF202020);
            ui.canvas.centeredTextY("key", 11, hint[0], cx + 4, cy, 0xFFFFFFFF);
            ui.canvas.centeredTextY("regular", 13, hint[1], cx + keyWidth + 5, cy, 0xFFAAAAAA);
            cx += hintWidth(ui, hint) + GAP;
        }
        button = new PixelRect(cx, y + 4, buttonWidth, HEIGHT - 8);
        boolean over = button.contains(mx, my);
        ui.canvas.rounded(button.x, button.y, button.width, button.height, 5,
                capturing ? Theme.alpha(accent, 0.18f) : over ? 0x14FFFFFF : 0xFF202020);
        ui.canvas.ring(button.x, button.y, button.width, button.height, 5, 1,
                capturing ? accent : 0x14FFFFFF);
        ui.canvas.centeredTextY("medium", 13, label, button.x + PAD, cy, capturing ? accent : 0xFFFFFFFF);
    }

    private static float hintWidth(UiFrame ui, String[] hint) {
        return ui.canvas.textWidth("key", 11, hint[0]) + 8 + 5 + ui.canvas.textWidth("regular", 13, hint[1]);
    }
}
