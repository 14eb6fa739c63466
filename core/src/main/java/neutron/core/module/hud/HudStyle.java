/*
 * Registers a HUD module's text and panel appearance settings through module.styleSetting and
 * turns them into drawing parameters: a typeface at the text scale, text colors with opacity,
 * centered text origins, padding, and a rounded plate with an optional border. The nested Plate
 * holds the plate settings and exists only for non-CUSTOM panels, so the accessors that depend on
 * it check for null and return zero. Chrome is drawn through plate or insetPlate and text through
 * label, gradientLabel or centeredNumber, each applying the text opacity and the caller's fade.
 * Fonts that do not use game text get a manual offset shadow.
 */
package neutron.core.module.hud;

import java.util.Collections;

import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.Setting;
import neutron.core.module.settings.SettingDescriptor;
import neutron.core.ui.hud.HudText;
import neutron.core.ui.render.FontRenderer;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.Theme;

/**
 * Text and panel appearance settings of a HUD module, plus an optional rounded, outlined
 * panel ({@link #plate}).
 */
public final class HudStyle {

    /**
     * The kind of backing plate. {@link #STANDARD} and {@link #COUNTER} differ in their default
     * colors and border thickness; {@link #LEGACY_BYTE_COUNTER} is a counter whose opacity settings
     * are byte-valued. {@link #CUSTOM} draws no plate of its own, for a module that paints its own
     * shapes.
     */
    public enum Panel { STANDARD, COUNTER, LEGACY_BYTE_COUNTER, CUSTOM }

    /**
     * Base text color; its alpha is further scaled by the text opacity and the fade when drawn.
     */
    public final ColorSetting color;
    /** The text drop shadow toggle. */
    private final BoolSetting shadow;
    /** Whether the line sits centered through its {@code width} rather than at its left edge. */
    private final BoolSetting centerHorizontal;

    /** Whether the line sits centered through its {@code height} rather than on its top edge. */
    private final BoolSetting centerVertical;

    /** Whether a translucent backing plate is drawn behind the content. */
    public final BoolSetting background;
    /** The selected typeface. */
    private final ModeSetting font;

    /**
     * The two padding settings are null when the module passed a negative default.
     */
    private final NumberSetting textScale;
    private final NumberSetting textOpacity;
    private final NumberSetting paddingX;
    private final NumberSetting paddingY;

    /** Panel chrome; {@code null} for {@link Panel#CUSTOM}, which builds its own shapes. */
    private final Plate plate;

    /** One panel's tunables, registered only with the panel that draws it. */
    private static final class Plate {
        /**
         * The fill and border colors carry their own alpha, but drawing replaces it with the
         * matching opacity setting through Theme.alpha.
         */
        private final ColorSetting fill, outline;
        private final NumberSetting fillOpacity, outlineOpacity, radius, thickness;
        private final BoolSetting border;
        /**
         * Opacity fraction captured at construction; gradient fills divide by it to scale their
         * end tint.
         */
        private final float defaultFillOpacity;

        Plate(HudOverlayModule module, Panel panel) {
            boolean standard = panel == Panel.STANDARD;
            // Only the top byte sets the default opacity: 0xB8 (184) for STANDARD, 0x6F (111) for
            // the others.
            int defaultFill = standard ? 0xB8101010 : 0x6F000000;
            fill = module.styleSetting(new ColorSetting("Background Color", defaultFill));
            boolean byteAlpha = panel == Panel.LEGACY_BYTE_COUNTER;
            // Legacy counter opacities are bytes; all others are percentages.
            fillOpacity = opacity(module, "Background Opacity", defaultFill >>> 24, byteAlpha);
            fill.describe(appearanceHelp("Color of the HUD background."));
            fillOpacity.describe(appearanceHelp("Transparency of the HUD background."));
            defaultFillOpacity = fillOpacity.fraction();
            radius = module.styleSetting(new NumberSetting("Corner Radius", 0, 32, 1, 6));
            border = module.styleSetting(new BoolSetting("Border", false));
            // Both default border colors have zero alpha, which drawing never uses directly;
            // outlineOpacity supplies the border's alpha.
            outline = module.styleSetting(new ColorSetting(
                    "Border Color", standard ? 0x00FFFFFF : 0x00000000));
            // Default border opacity is 0xFF (100 percent) for STANDARD and 0x9F (about 62.4
            // percent) for the others, or the raw byte for the byte counter.
            outlineOpacity = opacity(
                    module, "Border Opacity", standard ? 0xFF : 0x9F, byteAlpha);
            outline.describe(appearanceHelp("Color of the HUD border."));
            outlineOpacity.describe(appearanceHelp("Transparency of the HUD border."));
            // Thickness steps by 0.5, up to 6 with default 1 for STANDARD and up to 3 with default
            // 0.5 otherwise.
            thickness = module.styleSetting(
                    new NumberSetting("Border Thickness", 0.5, standard ? 6 : 3, 0.5, standard ? 1 : 0.5));
        }
    }

    public HudStyle(HudOverlayModule module, int defaultColor, Panel panel, int paddingX, int paddingY) {
        // The shorter constructors default the text shadow and the background to on.
        this(module, defaultColor, panel, paddingX, paddingY, true);
    }

    /**
     * @param defaultShadow whether text ships with its drop shadow already on.
     */
    public HudStyle(HudOverlayModule module, int defaultColor, Panel panel,
                    int paddingX, int paddingY, boolean defaultShadow) {
        this(module, defaultColor, panel, paddingX, paddingY, defaultShadow, true);
    }

    /** @param defaultBackground whether {@link #background} begins enabled. */
    HudStyle(HudOverlayModule module, int defaultColor, Panel panel,
             int paddingX, int paddingY, boolean defaultShadow, boolean defaultBackground) {
        color = module.styleSetting(
                new ColorSetting("Color", defaultColor));
        this.shadow = module.styleSetting(
                new BoolSetting("Text Shadow", defaultShadow));
        textOpacity = module.styleSetting(
                new NumberSetting("Text Opacity", 0, 100, 1, 100));
        color.describe(appearanceHelp("Color of the HUD text."));
        shadow.describe(appearanceHelp("Draw a shadow behind this module’s HUD text."));
        textOpacity.describe(appearanceHelp("Transparency of the HUD text. 100 is fully opaque."));
        font = module.styleSetting(new ModeSetting(
                "Font", new String[] { "Default", "Sans", "Semibold", "Monospace" }, "Default"));
        textScale = module.styleSetting(new NumberSetting("Text Scale", 0.5, 2, 0.05, 1));
        // Default centering depends on the module.
        String moduleName = module.getName();
        this.centerHorizontal = module.styleSetting(new BoolSetting(
                "Center Text Horizontally", HudText.centeredByDefault(moduleName)));
        this.centerVertical = module.styleSetting(new BoolSetting(
                "Center Text Vertically", HudText.verticallyCenteredByDefault(moduleName)));
        background = module.styleSetting(new BoolSetting("Background", defaultBackground));
        // A negative default opts the module out of a padding control it has no use for.
        this.paddingX = padding(module, "Padding X", paddingX);
        this.paddingY = padding(module, "Padding Y", paddingY);
        // Plate settings are registered only when a plate will be drawn.
        plate = panel == Panel.CUSTOM ? null : new Plate(module, panel);
    }

    /** Help text grouped under Appearance. */
    private static SettingDescriptor.Presentation appearanceHelp(String description) {
        return new SettingDescriptor.Presentation("", description, "Appearance",
                Collections.emptyList(), null);
    }

    private static NumberSetting padding(HudOverlayModule module, String name, int defaultValue) {
        // A null control makes padX and padY return zero.
        return defaultValue < 0 ? null
                : module.styleSetting(new NumberSetting(name, 0, 32, 1, defaultValue));
    }

    /** An opacity control, either as a 0–255 byte alpha or as a 0–100 percentage. */
    private static NumberSetting opacity(
            HudOverlayModule module, String name, int defaultAlpha, boolean byteAlpha) {
        // Byte mode uses 0–255 in steps of 1; percent mode uses 0–100 in steps of 0.1, converting
        // the byte default, e.g. 0x9F = 159 becomes 159 × 100 / 255 ≈ 62.35.
        return module.styleSetting(new NumberSetting(name, 0, byteAlpha ? 255 : 100,
                byteAlpha ? 1 : 0.1,
                byteAlpha ? defaultAlpha : defaultAlpha * 100.0 / 255.0));
    }

    /** Horizontal padding, or zero without a padding control. */
    public float padX() { return paddingX == null ? 0 : paddingX.getFloat(); }
    /** Vertical padding, or zero without a padding control. */
    public float padY() { return paddingY == null ? 0 : paddingY.getFloat(); }
    /** @see #centerHorizontal */
    public boolean centerHorizontal() { return centerHorizontal.isOn(); }
    /** A horizontal text origin, centered in the box when enabled. */
    public float textX(float left, float boxWidth, float contentWidth, float leftPadding) {
        // HudText decides between the padded left edge and the centered position.
        return HudText.centered(centerHorizontal(), left, boxWidth, contentWidth, leftPadding);
    }

    /** @see #centerVertical */
    public boolean centerVertical() { return centerVertical.isOn(); }
    /** A vertical text origin, centered in the box when enabled. */
    public float textY(float top, float boxHeight, float contentHeight, float topPadding) {
        return HudText.centered(centerVertical(), top, boxHeight, contentHeight, topPadding);
    }

    /** The plate's corner radius, or zero for {@link Panel#CUSTOM} (which draws no plate). */
    public float radius() { return plate == null ? 0f : plate.radius.getFloat(); }

    /** Whether a background or a border is drawn. */
    public boolean framed() {
        // && binds before ||, so the background alone counts as framed even for CUSTOM, which has
        // no plate.
        return background.isOn() || plate != null && plate.border.isOn();
    }

    /** The visible border's thickness, or zero without a border. */
    public float borderInset() {
        return plate != null && plate.border.isOn() ? plate.thickness.getFloat() : 0f;
    }

    /** The selected typeface at the text scale; Default uses {@code menuNumber}. */
    public HudFont font(Renderer renderer, FontRenderer menuNumber) {
        // Any label not matched, including "Default", falls back to the caller's menuNumber font.
        FontRenderer typeface = switch ((String) font.get()) {
            case "Sans" -> renderer.caption;
            case "Semibold" -> renderer.semibold;
            case "Monospace" -> renderer.value;
            default -> menuNumber;
        };
        return new HudFont(typeface, textScale.getFloat());
    }

    /** The plate's current fill, faded by {@code fade}. */
    int fillColor(float fade) {
        // Needs a plate; plate() returns early for CUSTOM before reaching this. The fill's alpha
        // becomes opacity times fade.
        return Theme.alpha((int) plate.fill.get(), plate.fillOpacity.fraction() * fade);
    }

    /** The fill blended toward {@code endColor} by {@code gradient}. */
    int fillColor(float fade, int endColor, float gradient) {
        // With no gradient the plain fill is returned.
        if (gradient == 0f) return fillColor(fade);
        // Scale the tint by the opacity setting relative to its default.
        int end = Theme.fade(endColor, plate.fillOpacity.fraction() / plate.defaultFillOpacity);
        return Theme.fade(Theme.mix(fillColor(1f), end, gradient), fade);
    }

    /** Fills {@code x,y,w,h} in the current transform if enabled, then draws its border if enabled. */
    public void plate(Renderer r, float x, float y, float w, float h, float fade) {
        plate(r, x, y, w, h, fade, 0, 0f);
    }

    /** The gradient-filled equivalent of {@link #plate}; the background setting still decides whether
     *  the fill exists, and the border remains independently configurable. */
    public void plate(Renderer r, float x, float y, float w, float h, float fade,
                      int endColor, float gradient) {
        // CUSTOM draws nothing here; the fill and the border are each drawn only when their own
        // setting is on.
        if (plate == null) return;
        if (background.isOn())
            r.rounded(x, y, w, h, radius(), fillColor(fade, endColor, gradient));
        if (plate.border.isOn()) r.ring(x, y, w, h, plate.radius.getFloat(), plate.thickness.getFloat(),
                Theme.alpha((int) plate.outline.get(), plate.outlineOpacity.fraction() * fade));
    }

    /**
     * Draws a fill inset by the border width and then the border around a box starting at x 0.
     */
    public static void insetPlate(Renderer renderer, float top, float boxWidth, float boxHeight,
                                  float radius, float outlineInset, int fill, int border) {
        // The inset is capped at half the shorter side so the inner size never goes negative, e.g.
        // a 10×4 box with a 3-unit outline gets an inset of 2 and an inner height of 0.
        float inset = Math.min(outlineInset, Math.min(boxWidth, boxHeight) / 2f);
        // A fill whose alpha byte is zero is skipped.
        if (fill >>> 24 != 0) {
            float innerWidth = boxWidth - 2 * inset;
            float innerHeight = boxHeight - 2 * inset;
            if (radius == 0f) renderer.rect(inset, top + inset, innerWidth, innerHeight, fill);
            else renderer.rounded(inset, top + inset, innerWidth, innerHeight,
                    Math.max(0, radius - inset), fill);
        }
        // A zero or negative inset means no border is drawn.
        if (inset <= 0f) return;
        if (radius > 0f) renderer.ring(0f, top, boxWidth, boxHeight, radius, inset, border);
        else {
            // Top and bottom strips span the full width, and the side strips fill only the height
            // between them, so translucent corners are not painted twice.
            renderer.rect(0f, top, boxWidth, inset, border);
            renderer.rect(0f, top + boxHeight - inset, boxWidth, inset, border);
            renderer.rect(0f, top + inset, inset, boxHeight - 2 * inset, border);
            renderer.rect(boxWidth - inset, top + inset, inset, boxHeight - 2 * inset, border);
        }
    }

    /** Multiplies a color by the HUD text opacity. */
    public int textColor(int packedArgb) {
        // Text opacity only; the callers that take a fade multiply it in separately.
        return Theme.fade(packedArgb, textOpacity.fraction());
    }

    /** A single-colored label; see {@link #gradientLabel}. */
    public void label(Renderer r, HudFont f, String text, float x, float y, int color, float fade) {
        gradientLabel(r, f, text, x, y, color, 0, fade);
    }

    /** Text drawn from its vertical center, shadowed like ordinary HUD text. */
    public void centeredNumber(HudFont f, String text, float x, float centerY, int color) {
        // Fonts that are not game text get a dark copy offset by one unit; the flag passed to the
        // main draw lets game text draw its own shadow. No fade is applied here.
        if (shadow.isOn() && !f.usesGameText())
            f.drawCenteredNumberY(text, x + 1, centerY + 1, textColor(0x66000000), false);
        f.drawCenteredNumberY(text, x, centerY, textColor(color), shadow.isOn());
    }

    /** {@link #label} with a gradient toward {@code endColor}. */
    void gradientLabel(Renderer r, HudFont f, String text, float x, float y, int color,
                       int endColor, float fade) {
        // Text opacity and fade combine into one factor for the shadow and for both gradient ends.
        float opacity = textOpacity.fraction() * fade;
        // Game text gets its shadow from the draw call itself.
        if (shadow.isOn() && !f.usesGameText())
            f.drawGradient(text, x + 1, y + 1, Theme.fade(0x66000000, opacity),
                    0, false);
        f.drawGradient(text, x, y, Theme.fade(color, opacity),
                Theme.fade(endColor, opacity), shadow.isOn());
    }

}
