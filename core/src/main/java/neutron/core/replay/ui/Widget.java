/*
 * Base of the replay UI's widgets: a rectangle set by layout, visible and enabled flags, and the
 * drawing and mouse callbacks. A mouse callback returns true when it used the event; by default
 * none does. contains tests the rectangle of a visible widget.
 */
package neutron.core.replay.ui;

import neutron.core.ui.render.Renderer;

public abstract class Widget {
    public float x;
    public float y;
    public float width;
    public float height;
    public boolean visible = true;
    public boolean enabled = true;

    public void layout(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public boolean contains(float mouseX, float mouseY) {
        return visible && mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    public abstract void render(Renderer r, float mouseX, float mouseY, float partialTicks);

    public boolean mouseClicked(float mouseX, float mouseY, int button) {
        return false;
    }

    public boolean mouseReleased(float mouseX, float mouseY, int button) {
        return false;
    }

    public boolean mouseScrolled(float mouseX, float mouseY, int delta) {
        return false;
    }
}
