/*
 * Restyles the action-bar message. A null style leaves the game's own drawing in place; a set style
 * replaces it, including hiding the bar.
 */
package neutron.spi.port;

public interface ActionBarAccess {
    void setStyle(Style style);

    /** How the bar is drawn: colour, size, vertical offset in pixels and text shadow. */
    final class Style {
        public final boolean hidden;
        public final int argb;
        public final float scale;
        public final float offsetPixels;
        public final boolean shadow;

        public Style(boolean hidden, int argb, float scale, float offsetPixels, boolean shadow) {
            this.hidden = hidden;
            this.argb = argb;
            this.scale = scale;
            this.offsetPixels = offsetPixels;
            this.shadow = shadow;
        }

        /**
         * The style's colour with its alpha scaled by the game's fading alpha, so the bar still
         * fades out: alpha 0xFF in the style and 0x80 from the game give 0x80.
         */
        public int color(int vanilla) {
            int alpha = (argb >>> 24) * (vanilla >>> 24) / 255;
            return alpha << 24 | argb & 0xFFFFFF;
        }
    }
}
