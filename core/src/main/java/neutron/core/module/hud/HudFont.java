/*
 * Wraps a FontRenderer with a scale factor, so HUD code measures and draws text in scaled units:
 * widths and line height are the base font's values times the scale. At scale 1, drawing goes
 * straight to the font. At any other scale it pushes a transform, translates to the target point,
 * scales, draws at the origin and pops the matrix, so the glyphs grow from their anchor point
 * while the position itself stays unscaled.
 */
package neutron.core.module.hud;

import neutron.core.ui.hud.HudText;
import neutron.core.ui.render.FontRenderer;
import neutron.core.ui.render.Renderer;

/**
 * A HUD-scaled view of a renderer font.
 */
public final class HudFont {

    private final FontRenderer font;
    private final float scale;

    /** Scaled line height. */
    public final float drawHeight;

    HudFont(FontRenderer font, float scale) {
        this.font = font;
        this.scale = scale;
        // Computed once, so a HudFont stays fixed to the scale it was built with; scaled returns a
        // new instance instead.
        this.drawHeight = font.drawHeight * scale;
    }

    /** This face multiplied by an extra scale factor. */
    HudFont scaled(float extraScale) { return new HudFont(font, scale * extraScale); }

    /** Scaled measured width. */
    public float width(String text) { return font.width(text) * scale; }

    /** Truncates within a scaled width. */
    public String ellipsis(String text, float maxWidth) {
        // Measures through this::width, so truncation uses the scaled size.
        return HudText.ellipsis(text, this::width, maxWidth);
    }

    /** Draws one scaled label. */
    public void draw(Renderer r, String text, float x, float y, int color) { drawGradient(r, text, x, y, color, 0); }

    /** Whether this font uses the game's text renderer. */
    public boolean usesGameText() { return font.usesGameText(); }

    /** Draws a number vertically centered on {@code centerY} at the scaled size. */
    void drawCenteredNumberY(String text, float x, float centerY, int color, boolean shadow) {
        // The exact check for 1 skips the matrix work for unscaled text.
        if (scale == 1f) {
            font.drawCenteredNumberY(text, x, centerY, color, shadow);
            return;
        }
        Renderer.pushTransform(x, centerY, scale, scale, 0f);
        try {
            // Translating before scaling keeps x and centerY in screen units, so only the glyphs
            // are scaled; popping in finally restores the matrix even if drawing throws.
            font.drawCenteredNumberY(text, 0f, 0f, color, shadow);
        } finally { Renderer.popTransform(); }
    }

    /** Draws gradient text at the scaled size with the shadow on. */
    void drawGradient(Renderer r, String text, float x, float y, int top, int bottom) {
        drawGradient(text, x, y, top, bottom, true);
    }

    /** Draws gradient text with an explicit shadow choice. */
    void drawGradient(String text, float x, float y, int top, int bottom, boolean shadow) {
        if (scale == 1f) {
            font.draw(text, x, y, top, bottom, shadow);
            return;
        }
        Renderer.pushTransform(x, y, scale, scale, 0f);
        try {
            // Same translate-then-scale order as drawCenteredNumberY, so y is the unscaled
            // top-left position of the text.
            font.draw(text, 0f, 0f, top, bottom, shadow);
        } finally { Renderer.popTransform(); }
    }
}
