/*
 * Draws the marks the HUD editor and the drag layer put on HUD elements: the outline around the
 * element under the pointer (thicker, over a faint accent wash, while it is dragged) and the name
 * label beside it, kept inside the frame.
 */
package neutron.core.portable.hudedit;

import neutron.core.portable.ui.UiFrame;
import neutron.core.ui.theme.Theme;

public final class HudSelectionPaint {
    private static final String FACE = "medium";
    private static final float SIZE = 13;

    private HudSelectionPaint() {
    }

    public static void outline(UiFrame ui, float x, float y, float width, float height, boolean dragging, int accent) {
        if (dragging) ui.canvas.rounded(x, y, width, height, 3, Theme.fade(accent, 0.15f));
        float thickness = dragging ? 2 : 1;
        ui.canvas.ring(x - thickness, y - thickness, width + 2 * thickness, height + 2 * thickness, 4, thickness, accent);
    }

    /** A dark plate with the label, its corner at x, y and padding around the text. */
    public static void tooltip(UiFrame ui, String label, float x, float y, float padding, float opacity) {
        float width = ui.canvas.textWidth(FACE, SIZE, label) + padding * 2;
        float height = ui.canvas.lineHeight(FACE, SIZE) + padding * 2;
        // Flips to the other side of the point when the plate would leave the frame.
        if (x + width > ui.width) x = Math.max(0, x - width - 2 * padding);
        if (y + height > ui.height) y = Math.max(0, y - height - 2 * padding);
        ui.canvas.rounded(x, y, width, height, 4, Theme.fade(0xEE101010, opacity));
        ui.canvas.ring(x, y, width, height, 4, 1, Theme.fade(0x14FFFFFF, opacity));
        ui.canvas.text(FACE, SIZE, label, x + padding, y + padding, Theme.fade(0xFFFFFFFF, opacity),
                Theme.fade(0xFFFFFFFF, opacity));
    }
}
