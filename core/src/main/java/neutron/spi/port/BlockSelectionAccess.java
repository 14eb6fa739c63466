/*
 * Replaces the outline drawn around the block under the crosshair. For each draw the renderer gets
 * a Selection and may submit one Style; the game's outline is skipped only when a style was drawn.
 */
package neutron.spi.port;

public interface BlockSelectionAccess {
    void setRenderer(Renderer renderer);

    interface Renderer {
        /** True when the renderer handled this selection. */
        boolean draw(Selection selection);
    }

    /** Valid only while Renderer.draw runs; accepts at most one style. */
    interface Selection {
        boolean submit(Style style);
    }

    /** Outline and fill colours as ARGB and the line width in pixels; fill alpha 0 draws no faces. */
    final class Style {
        public final int outlineArgb;
        public final int fillArgb;
        public final float width;

        public Style(int outlineArgb, int fillArgb, float width) {
            this.outlineArgb = outlineArgb;
            this.fillArgb = fillArgb;
            this.width = width;
        }
    }
}
