/*
 * What a primed TNT's label shows for its fuse: the seconds left with two decimals, coloured from
 * green at a full fuse (80 ticks) through yellow to red as it runs out.
 */
package neutron.core.features.tntcountdown;

import java.awt.Color;
import java.util.Locale;

public final class FuseCountdown {
    /** Ticks a TNT block is primed for when lit. */
    private static final int FULL_FUSE = 80;

    public final String text;
    /** Opaque ARGB. */
    public final int color;

    /** For example 50 ticks give "2.50" in a yellow-green. */
    public FuseCountdown(int fuseTicks) {
        int ticks = Math.max(0, fuseTicks);
        text = String.format(Locale.ROOT, "%.2f", ticks / 20.0);
        float left = Math.min(1.0F, ticks / (float) FULL_FUSE);
        // Hue 0 is red and 1/3 green.
        color = 0xFF000000 | Color.HSBtoRGB(left / 3.0F, 1.0F, 1.0F);
    }
}
