/*
 * The wardrobe's tint palette: a row of equal swatches drawn across a band, and the swatch a
 * fraction of the band's width falls on. Fractions outside 0..1 pick the end swatches.
 */
package neutron.core.cosmetics;

/** Dye swatches for the wardrobe tint. */
public final class WardrobePalette {
    /** Fills one rectangle with an ARGB colour. */
    public interface Fill {
        void rect(float x, float y, float width, float height, int argb);
    }

    private static final int[] SWATCHES = {
        0xF2F2F2, 0x9AA3AD, 0x3B3F46, 0xC6373C, 0xE5762E, 0xF1C232,
        0x7CB342, 0x2E9E6B, 0x26A6C9, 0x3B6FD4, 0x7E57C2, 0xD65DB1,
    };

    private WardrobePalette() {}

    public static void draw(Fill fill, float x, float y, float width, float height) {
        float swatch = width / SWATCHES.length;
        for (int i = 0; i < SWATCHES.length; i++) {
            fill.rect(x + i * swatch, y, swatch, height, 0xFF000000 | SWATCHES[i]);
        }
    }

    /** The opaque colour of the swatch at fraction of the band's width. */
    public static int pick(float fraction) {
        int index = (int) Math.floor(fraction * SWATCHES.length);
        return 0xFF000000 | SWATCHES[Math.max(0, Math.min(SWATCHES.length - 1, index))];
    }
}
