/*
 * Base of the replay UI's full screens. render draws the screen through renderSelf and then the
 * overlay, when one is open, on top. While an overlay is open the subclasses pass input to the
 * base handlers here, which give it to the overlay; Escape closes the overlay. keyTyped returns
 * true when the key asks to close the screen.
 */
package neutron.core.replay.ui;

import neutron.core.ui.render.Renderer;

public abstract class Screen {
    private Widget overlay;

    /** Called each time the screen is shown. */
    public void onOpen() {}

    public final void render(Renderer r, int mouseX, int mouseY, int width, int height, float partialTicks) {
        renderSelf(r, mouseX, mouseY, width, height, partialTicks);
        if (overlay != null) overlay.render(r, mouseX, mouseY, partialTicks);
    }

    protected abstract void renderSelf(Renderer r, int mouseX, int mouseY, int width, int height, float partialTicks);

    /** The widget shown over the screen, or null. */
    public Widget overlay() { return overlay; }

    public boolean mouseClicked(int mouseX, int mouseY, int button) {
        return overlay != null && overlay.mouseClicked(mouseX, mouseY, button);
    }

    public boolean mouseScrolled(int mouseX, int mouseY, int delta) {
        return overlay != null && overlay.mouseScrolled(mouseX, mouseY, delta);
    }

    public boolean keyTyped(char character, int keyCode) {
        // Escape (key code 1) closes an open overlay and keeps the screen; otherwise it closes the
        // screen.
        if (keyCode != 1) return false;
        if (overlay == null) return true;
        overlay = null;
        return false;
    }
}
