/*
 * The developer section at the end of the Interface page: an action that writes the settings to
 * disk at once through the saver, and a line with the outcome. Tab moves keyboard focus onto the
 * action, Enter runs it and Escape lets go; when focus arrives the page is asked to scroll it into
 * view through revealOffset.
 */
package neutron.core.portable.menu;

import java.util.function.BooleanSupplier;

import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFrame;
import neutron.core.ui.theme.Theme;

public final class DeveloperSettings {
    private static final float HEADING_H = 28, ACTION_H = 32, STATUS_H = 24;
    private static final String SAVE = "Save settings now";

    private BooleanSupplier saver;
    private boolean focused, reveal;
    private String status = "";
    /** The action's top in page content units, as last drawn. */
    private float actionTop;

    public void saver(BooleanSupplier saver) {
        this.saver = saver;
    }

    public void unfocus() {
        focused = false;
        reveal = false;
    }

    /**
     * Tab and Shift+Tab step focus onto the action and off it again (there is only the one stop),
     * Enter runs the focused action, Escape drops focus; false for other keys.
     */
    public boolean key(int key, boolean shift) {
        if (key == 15) {
            focused = !focused;
            reveal = focused;
            return true;
        }
        if (!focused) return false;
        if (key == 28 || key == 156) {
            save();
            return true;
        }
        if (key == 1) {
            unfocus();
            return true;
        }
        return false;
    }

    /** The scroll offset that shows the focused action once, else position unchanged. */
    public float revealOffset(float position, float max, PixelRect body) {
        if (!reveal) return position;
        reveal = false;
        float top = actionTop - HEADING_H, bottom = actionTop + ACTION_H + STATUS_H;
        float offset = top < position ? top : bottom > position + body.height ? bottom - body.height : position;
        return Math.max(0, Math.min(offset, max));
    }

    float height() {
        return HEADING_H + ACTION_H + STATUS_H;
    }

    /** Draws at y on the page; contentY is the same place in content units. */
    void draw(UiFrame frame, float x, float y, float contentY, float width, int text,
              InterfacePage.Controls<?> controls) {
        frame.canvas.centeredTextY("medium", 13, "Developer", x, y + HEADING_H / 2, text);
        actionTop = contentY + HEADING_H;
        float buttonWidth = Math.min(width, frame.canvas.textWidth("medium", 13, SAVE) + 32);
        controls.action(SAVE, new PixelRect(x, y + HEADING_H, buttonWidth, ACTION_H), focused, this::save);
        if (!status.isEmpty()) frame.canvas.centeredTextY("regular", 13, status, x, y + HEADING_H + ACTION_H + STATUS_H / 2,
                Theme.fade(0xFFAAAAAA, Theme.a(text)));
    }

    private void save() {
        status = saver == null ? "Saving is not available" : saver.getAsBoolean() ? "Settings saved" : "Saving failed";
    }
}
