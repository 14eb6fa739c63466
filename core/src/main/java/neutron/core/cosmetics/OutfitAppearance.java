/*
 * The appearance part of a shared outfit: besides each slot's item, an outfit map carries the dye
 * as six hex digits, the cape style and whether the shield is worn on the back. The wardrobe
 * writes these keys when it shares its selections, and configure reads them back into a remote
 * wearer's frame; a missing or malformed value leaves the default.
 */
package neutron.core.cosmetics;

import java.util.Map;

/** Reads a remote outfit's appearance into a frame. */
final class OutfitAppearance {
    static final String TINT = "tint", CAPE_STYLE = "cape_style", SHIELD_BACK = "shield_back";
    static final String WAVY = "wavy", RIGID = "rigid";
    static final int DEFAULT_TINT = 0xFFFFFF;

    private OutfitAppearance() {}

    static void configure(Frame frame, Map<String, String> outfit) {
        frame.color = tint(outfit.get(TINT));
        frame.wavy = WAVY.equals(outfit.get(CAPE_STYLE));
        frame.shieldOnBack = "true".equals(outfit.get(SHIELD_BACK));
    }

    /** Six hex digits as 0xRRGGBB; anything else gives the default. */
    private static int tint(String value) {
        if (value == null || !value.matches("[0-9a-fA-F]{6}")) return DEFAULT_TINT;
        return Integer.parseInt(value, 16);
    }
}
