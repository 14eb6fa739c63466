/*
 * An immutable rectangle in the units of the frame it is drawn in. contains is inclusive at the
 * left and top edges and exclusive at the right and bottom, so neighbouring rectangles never both
 * claim a point.
 */
package neutron.core.portable.ui;

public final class PixelRect {
    public final float x, y, width, height;

    public PixelRect(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public boolean contains(float px, float py) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }
}
