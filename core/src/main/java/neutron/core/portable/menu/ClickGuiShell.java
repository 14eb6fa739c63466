/*
 * The menu window's geometry and frame: the menu scale for a framebuffer, the default and stored
 * window size, the first position, dragging with edge and centre snapping, resizing from the right
 * and bottom edges, and mapping pointer coordinates back through the open/close zoom. window draws
 * the frame itself.
 */
package neutron.core.portable.menu;

import neutron.core.portable.ui.PixelRect;
import neutron.core.ui.theme.MenuStyle;
import neutron.core.ui.theme.Theme;

public final class ClickGuiShell {
    private static final float MODERN_W = 780, CLASSIC_W = 860, WINDOW_H = 560, MARGIN = 40;
    private static final float MIN_W = 360, MIN_H = 228, EDGE = 6, CORNER = 16;

    private ClickGuiShell() {
    }

    public static float scale(int width, int height, boolean classic, boolean automatic, float manual) {
        return scale(width, height, classic, automatic, manual, 1);
    }

    /**
     * Automatic scale fits the default window with a margin into the framebuffer, never below 0.5;
     * the manual scale is used as set. The interface factor multiplies either.
     */
    public static float scale(int width, int height, boolean classic, boolean automatic, float manual, float factor) {
        float base = automatic ? Math.max(0.5f, Math.min(width / ((classic ? CLASSIC_W : MODERN_W) + MARGIN * 2),
                height / (WINDOW_H + MARGIN * 2))) : manual;
        return base * factor;
    }

    /** The default window width on a screen this wide, in menu units. */
    public static float width(float screenWidth, boolean classic) {
        return Math.min(classic ? CLASSIC_W : MODERN_W, screenWidth - MARGIN);
    }

    public static float height(float screenHeight) {
        return Math.min(WINDOW_H, screenHeight - MARGIN);
    }

    /** A stored size (non-positive means none) or the default, kept within minimum and screen. */
    public static float dimension(float stored, float fallback, float screen, float minimum) {
        float size = stored > 0 ? stored : fallback;
        return Math.max(Math.min(minimum, screen), Math.min(size, screen));
    }

    /** A stored framebuffer-pixel position converted to menu units, or centred when none is stored. */
    public static float initialPosition(float stored, float window, float screen, float scale) {
        return stored < 0 ? (screen - window) / 2 : stored / scale;
    }

    /** Keeps the window on screen and pulls it onto an edge or the centre within snap units. */
    public static float dragPosition(float desired, float window, float screen, float snap) {
        float limit = Math.max(0, screen - window), position = Math.max(0, Math.min(desired, limit));
        if (position < snap) return 0;
        if (limit - position < snap) return limit;
        if (Math.abs(position - limit / 2) < snap) return limit / 2;
        return position;
    }

    /** Undoes the menu scale and the zoom about center that render applies. */
    public static float pointer(float coordinate, float scale, float center, float zoom) {
        return center + (coordinate / scale - center) / zoom;
    }

    /** A resize when the press is on the right or bottom edge or the bottom-right corner, else null. */
    public static Resize beginResize(PixelRect window, float mx, float my) {
        float right = window.x + window.width, bottom = window.y + window.height;
        boolean inX = mx >= window.x && mx < right + EDGE, inY = my >= window.y && my < bottom + EDGE;
        boolean corner = mx >= right - CORNER && mx < right + EDGE && my >= bottom - CORNER && my < bottom + EDGE;
        boolean horizontal = corner || inY && mx >= right - EDGE && mx < right + EDGE;
        boolean vertical = corner || inX && my >= bottom - EDGE && my < bottom + EDGE;
        return horizontal || vertical ? new Resize(window, mx, my, horizontal, vertical) : null;
    }

    /** One resize gesture from the window and pointer at the press. */
    public static final class Resize {
        private final PixelRect start;
        private final float startX, startY;
        private final boolean horizontal, vertical;

        private Resize(PixelRect start, float startX, float startY, boolean horizontal, boolean vertical) {
            this.start = start;
            this.startX = startX;
            this.startY = startY;
            this.horizontal = horizontal;
            this.vertical = vertical;
        }

        /**
         * The window for the pointer now. Shift keeps the starting aspect ratio; control grows it
         * about its centre. The result stays within the minimum size and the screen.
         */
        public PixelRect at(float mx, float my, float screenWidth, float screenHeight, boolean shift, boolean control) {
            float grow = control ? 2 : 1;
            float width = start.width + (horizontal ? (mx - startX) * grow : 0);
            float height = start.height + (vertical ? (my - startY) * grow : 0);
            if (shift) {
                float ratio = start.width / start.height;
                if (horizontal && (!vertical || width / ratio >= height)) height = width / ratio;
                else width = height * ratio;
            }
            float x = start.x, y = start.y;
            float maxWidth = control ? screenWidth : screenWidth - x, maxHeight = control ? screenHeight : screenHeight - y;
            width = Math.max(Math.min(MIN_W, maxWidth), Math.min(width, maxWidth));
            height = Math.max(Math.min(MIN_H, maxHeight), Math.min(height, maxHeight));
            if (control) {
                x = Math.max(0, Math.min(start.x + (start.width - width) / 2, screenWidth - width));
                y = Math.max(0, Math.min(start.y + (start.height - height) / 2, screenHeight - height));
            }
            return new PixelRect(x, y, width, height);
        }
    }

    /** The window's shadow, fill and border in the style's colours, faded by opacity. */
    public static void window(PanelCanvas canvas, MenuStyle style, float x, float y, float width, float height, float opacity) {
        float radius = style.windowRadius.getFloat();
        canvas.shadow(x, y, width, height, 18, 0.45f * opacity);
        canvas.rounded(x, y, width, height, radius, Theme.fade(style.window.argb(), opacity));
        canvas.ring(x, y, width, height, radius, 1, Theme.fade(style.border.argb(), opacity));
    }
}
