/*
 * Shelf packing of glyph slots into an atlas of fixed size. Slots fill the current shelf from left
 * to right; a slot that does not fit in the remaining width opens a new shelf below the tallest
 * slot of the current one, and place returns null once the new shelf would pass the bottom.
 * grow enlarges the bounds without moving slots already placed.
 */
package neutron.core.render;

import java.awt.Point;

public final class GlyphPacking {
    private int width;
    private int height;
    private int x;
    private int y;
    private int shelf;

    public GlyphPacking(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Top-left corner of a free w by h slot, or null when the atlas has no room left. */
    public Point place(int w, int h) {
        if (w > width) return null;
        if (x + w > width) {
            y += shelf;
            x = 0;
            shelf = 0;
        }
        if (y + h > height) return null;
        Point at = new Point(x, y);
        x += w;
        shelf = Math.max(shelf, h);
        return at;
    }

    /** Bounds grow to the given size; placed slots keep their positions. */
    void grow(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
