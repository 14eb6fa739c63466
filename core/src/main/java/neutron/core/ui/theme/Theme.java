/*
 * The menu's accent colour, chosen by hue through accentSetting, and the packed-ARGB colour
 * arithmetic every drawing class shares: channel access, alpha replacement and scaling, blending
 * and HSV conversion.
 */
package neutron.core.ui.theme;

import java.awt.Color;

import neutron.core.module.settings.ColorSetting;

public final class Theme {
    /** Translucent red behind a destructive or stop action. */
    public static final int DANGER_SOFT = 0x33FF5555;

    private final ColorSetting accent = new ColorSetting("Accent Color", accentAt(200));

    public ColorSetting accentSetting() {
        return accent;
    }

    public int accent() {
        return accent.argb();
    }

    /** The accent at 18% opacity, for selected backgrounds. */
    public int accentSoft() {
        return alpha(accent(), 0.18f);
    }

    /** Black or white, whichever reads better on the accent. */
    public int onAccent() {
        int c = accent();
        float luminance = 0.2126f * r(c) + 0.7152f * g(c) + 0.0722f * b(c);
        return luminance > 0.6f ? 0xFF101010 : 0xFFFFFFFF;
    }

    /** The opaque accent colour for a hue in degrees. */
    public static int accentAt(float hue) {
        return hsv(hue, 0.7f, 1f);
    }

    /** An opaque colour from hue in degrees and saturation and brightness in 0..1. */
    public static int hsv(float hue, float saturation, float value) {
        return 0xFF000000 | Color.HSBtoRGB(hue / 360f, saturation, value) & 0xFFFFFF;
    }

    public static float a(int argb) { return (argb >>> 24) / 255f; }
    public static float r(int argb) { return (argb >> 16 & 255) / 255f; }
    public static float g(int argb) { return (argb >> 8 & 255) / 255f; }
    public static float b(int argb) { return (argb & 255) / 255f; }

    /** Replaces the alpha with the given opacity. */
    public static int alpha(int argb, float opacity) {
        return Math.round(clamp01(opacity) * 255) << 24 | argb & 0xFFFFFF;
    }

    /** Multiplies the existing alpha by the given factor. */
    public static int fade(int argb, float factor) {
        return Math.round((argb >>> 24) * clamp01(factor)) << 24 | argb & 0xFFFFFF;
    }

    /** Blends every channel, alpha included, from a (t = 0) to b (t = 1). */
    public static int mix(int a, int b, float t) {
        t = clamp01(t);
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int from = a >>> shift & 255, to = b >>> shift & 255;
            out |= Math.round(from + (to - from) * t) << shift;
        }
        return out;
    }

    public static float clamp01(float value) {
        return value < 0f ? 0f : value > 1f ? 1f : value;
    }
}
