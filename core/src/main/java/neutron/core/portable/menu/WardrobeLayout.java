/*
 * The wardrobe's layout arithmetic and its plain drawing: how many columns of a minimum width fit,
 * how many rows a count needs, how wide the item grid is beside the preview, and the preview panel,
 * the item cards, the equipped mark and the rotation hint, all faded by the page opacity.
 */
package neutron.core.portable.menu;

import neutron.core.ui.theme.Theme;
import neutron.spi.Canvas;

public final class WardrobeLayout {
    private static final float GAP = 8;
    /** Below this content width the preview stacks above the grid, which then takes the full width. */
    private static final float BESIDE = 530;

    private WardrobeLayout() {
    }

    /** Columns of at least cell width with a gap between them, from 1 up to maximum. */
    public static int columns(float width, float cell, int maximum) {
        return Math.max(1, Math.min(maximum, (int) ((width + GAP) / (cell + GAP))));
    }

    public static int rows(int count, int columns) {
        return (count + columns - 1) / columns;
    }

    /** Beside the preview the grid takes 60% of what the two gaps leave; stacked, all of it. */
    public static float gridWidth(float width) {
        return width >= BESIDE ? (float) Math.floor((width - GAP * 2) * 0.6f) : width;
    }

    public static void previewPanel(Canvas canvas, float x, float y, float width, float height, float radius, int tile,
                                    int border, float opacity) {
        canvas.rounded(x, y, width, height, radius, Theme.fade(tile, opacity));
        canvas.ring(x, y, width, height, radius, 1, Theme.fade(border, opacity));
        canvas.rect(x + 1, y + 36, width - 2, 1, Theme.fade(0x14FFFFFF, opacity));
    }

    /** A card with its fill, an optional hover wash (0 for none) and a border of the given width. */
    public static void card(Canvas canvas, float x, float y, float width, float height, float radius, int fill,
                            int wash, int border, float borderWidth, float opacity) {
        canvas.rounded(x, y, width, height, radius, Theme.fade(fill, opacity));
        if (wash != 0) canvas.rounded(x, y, width, height, radius, Theme.fade(wash, opacity));
        canvas.ring(x, y, width, height, radius, borderWidth, Theme.fade(border, opacity));
    }

    /** A small accent dot with a check inside, its top-right corner at x, y. */
    public static void equipped(Canvas canvas, float x, float y, int accent, float opacity) {
        canvas.rounded(x - 14, y, 14, 14, 999, Theme.fade(accent, opacity));
        canvas.pushTransform(x - 7.5f, y + 7.5f, 1, 1, 45);
        try {
            canvas.rect(-1, -4, 2, 7, Theme.fade(0xFFFFFFFF, opacity));
            canvas.rect(-4, 1, 4, 2, Theme.fade(0xFFFFFFFF, opacity));
        } finally {
            canvas.popTransform();
        }
    }

    /** "Drag to rotate" centred along the panel's bottom. */
    public static void rotationHint(Canvas canvas, float x, float y, float width, float height, float opacity) {
        String hint = "Drag to rotate";
        float textWidth = canvas.textWidth("regular", 13, hint);
        canvas.centeredTextY("regular", 13, hint, x + (width - textWidth) / 2, y + height - 14,
                Theme.fade(0x99AAAAAA, opacity));
    }
}
