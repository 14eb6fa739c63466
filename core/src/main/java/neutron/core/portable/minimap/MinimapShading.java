/*
 * Relief shading for minimap terrain: a column higher than its west and north neighbours is
 * lightened and a lower one darkened, by 7% per block of combined rise, at most 21%, so slopes
 * facing the north-west light read as lit. Alpha is kept, and empty pixels stay empty.
 */
package neutron.core.portable.minimap;

public final class MinimapShading {
    private static final int MAX_RISE = 3;
    private static final float STEP = 0.07F;

    private MinimapShading() {}

    /** For example 0xFF808080 one block above both neighbours (rise 2) becomes 0xFF929292. */
    public static int shade(int argb, int height, int west, int north) {
        if (argb >>> 24 == 0) return argb;
        int rise = Math.max(-MAX_RISE, Math.min(MAX_RISE, (height - west) + (height - north)));
        if (rise == 0) return argb;
        float factor = 1.0F + rise * STEP;
        return argb & 0xFF000000 | channel(argb >> 16, factor) << 16 | channel(argb >> 8, factor) << 8
                | channel(argb, factor);
    }

    private static int channel(int value, float factor) {
        return Math.min(255, Math.round((value & 0xFF) * factor));
    }
}
