/*
 * Gives a HUD module exactly one movable placement plus a style, and draws one- or multi-line text
 * panels into it. The constructor chain fills in the default panel, padding 8/5 and
 * shadow/background on, then creates the placement and the style. Each draw helper works out a
 * plate size, calls placement.begin, draws the plate and text in local coordinates from 0,0, and
 * calls placement.end in a finally block. Old saved X/Y percent keys become placement layout
 * through loadLegacyLayout, which hands the placement a bounds function based on percents.
 */
package neutron.core.module.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.FontRenderer;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.Theme;

/**
 * Single-placement HUD convenience base class: a named element, default style, and one movable placement.
 *
 * <p>Derivatives draw into a rectangle starting at 0,0 inside {@link #placement}; this class supplies the
 * one- and multi-line panels.</p>
 *
 * <p>Multi-placement modules use {@link HudOverlayModule} directly and manage each HudPlacement explicitly.</p>
 */
public abstract class HudElement extends HudOverlayModule {

    /** Vertical gap between stacked lines. */
    protected static final float LINE_GAP = 2f;

    /** The element's one placement. */
    protected final HudPlacement placement;

    /** This element's style. */
    protected final HudStyle style;

    /**
     * Percent positions that loadLegacyLayout uses when a saved layout has no X or no Y key.
     */
    private final float legacyX, legacyY;

    /** {@code legacyX}/{@code legacyY} are the fallback percent positions used when migrating old X/Y keys. */
    protected HudElement(GameAccess game, String name, String description, Category category,
                         float legacyX, float legacyY, HudLayout.Anchor anchor, float offsetX, float offsetY,
                         int defaultColor) {
        this(game, name, description, category, legacyX, legacyY, anchor, offsetX, offsetY,
                defaultColor, HudStyle.Panel.STANDARD, 8, 5);
    }

    /** As above, rendered with the given {@code panel} and padding (default 8/5), with shadow and background on. */
    protected HudElement(GameAccess game, String name, String description, Category category,
                         float legacyX, float legacyY, HudLayout.Anchor anchor, float offsetX, float offsetY,
                         int defaultColor, HudStyle.Panel panel, int padX, int padY) {
        this(game, name, description, category, legacyX, legacyY, anchor, offsetX, offsetY,
                defaultColor, panel, padX, padY, true, true);
    }

    /** As above, with explicit shadow and background defaults. */
    protected HudElement(GameAccess game, String name, String description, Category category,
                         float legacyX, float legacyY, HudLayout.Anchor anchor, float offsetX, float offsetY,
                         int defaultColor, HudStyle.Panel panel, int padX, int padY,
                         boolean defaultShadow, boolean defaultBackground) {
        super(game, name, description, category);
        this.legacyX = legacyX;
        this.legacyY = legacyY;
        // A null part name uses the module name and no setting prefix.
        this.placement = addPlacement(null, anchor, offsetX, offsetY, null);
        this.style = new HudStyle(this, defaultColor, panel, padX, padY, defaultShadow, defaultBackground);
    }

    /**
     * Final, so every single-placement element migrates the same way. Only numeric X and Y entries
     * are taken from pending. If neither is numeric, nothing is migrated; if only one is present,
     * the other falls back to the constructor's legacy percent. The percents are computed once
     * here and captured by the anonymous LegacyLayout, which turns them into bounds for whatever
     * screen and element size the placement later supplies.
     */
    @Override
    public final void loadLegacyLayout(final Map<String, Object> pending) {
        // LinkedHashMap keeps X before Y in the map passed to migrate.
        Map<String, Object> legacy = new LinkedHashMap<String, Object>();
        for (String key : new String[] {"X", "Y"}) {
            if (pending.get(key) instanceof Number) legacy.put(key, pending.get(key));
        }
        if (legacy.isEmpty()) return;
        final float percentX = legacyPercent(legacy.get("X"), legacyX);
        final float percentY = legacyPercent(legacy.get("Y"), legacyY);
        placement.migrate(pending, legacy, new HudPlacement.LegacyLayout() {
            @Override
            public HudLayout.Bounds bounds(int screenW, int screenH, float w, float h) {
                return HudLayout.fromPercent(percentX, percentY, screenW, screenH, w, h);
            }
        });
    }

    /** Clamps an old percent value to 0..100, rounded to the nearest half. */
    private static float legacyPercent(Object value, float fallback) {
        // A missing key returns the fallback as given, without rounding or clamping.
        if (value == null) return fallback;
        float percent = ((Number) value).floatValue();
        // Doubling, rounding and halving snaps to 0.5 steps: 37.3 becomes round(74.6) = 75, then
        // 37.5. A value of 120 clamps to 100 and -4 clamps to 0.
        return Math.max(0f, Math.min(100f, Math.round(percent * 2f) / 2f));
    }

    // ---- building blocks for derivatives ----------------------------------------

    /** This element's primary color. */
    protected final int color() {
        // Unboxes the style's colour setting on every call, as dimColor and damageColor also do,
        // so a colour change shows on the next draw.
        return ((Integer) style.color.get()).intValue();
    }

    /** A dimmed primary color. */
    protected final int dimColor() {
        return Theme.fade(((Integer) style.color.get()).intValue(), 0.65f);
    }

    /** This element's color blended toward the danger hue. */
    protected final int damageColor(float blend) {
        return Theme.mix(((Integer) style.color.get()).intValue(), 0xFFFF5555, blend);
    }

    /** The (optional shadow + background) panel in local space. */
    protected final void plate(Renderer r, float w, float h) {
        // Always drawn at the local origin and full alpha, so the plate covers exactly the w by h
        // box that placement.begin was given.
        style.plate(r, 0, 0, w, h, 1f);
    }

    /** Styled text in local space. */
    protected final void label(Renderer r, HudFont font, String text, float x, float y, int color) {
        style.label(r, font, text, x, y, color, 1f);
    }

    /** Width of the widest line. */
    protected static float widest(HudFont font, String[] lines) {
        // Starts at 0, so an empty array gives width 0.
        float w = 0f;
        for (String s : lines) w = Math.max(w, font.width(s));
        return w;
    }

    /** Stacked-line block height (lines plus their gaps, no padding) at the current font scale. */
    protected static float lineHeight(HudFont font, int lines) {
        // Gaps fall only between lines. Three lines at drawHeight 9 give 27 + 2*2 = 31. Zero lines
        // give 0, because the gap count is clamped at zero.
        return lines * font.drawHeight + LINE_GAP * Math.max(0, lines - 1);
    }

    /**
     * Draws consecutive text rows on one plate.
     *
     * @param colors optional per-line color, {@code 0} meaning the primary color. Nothing is drawn when
     *               {@code lines} is empty.
     */
    protected final void drawLines(Renderer r, int screenW, int screenH, FontRenderer f,
            String[] lines, int[] colors) {
        // Returns before begin, so an empty array draws no plate and sets no placement bounds for
        // this frame.
        if (lines.length == 0) return;
        HudFont font = style.font(r, f);
        // The width comes from the Background Width setting, not from the text; text wider than it
        // is truncated below.
        float w = boxWidth.getFloat();
        // For example, 3 lines at drawHeight 9 with padY 5 give 31 + 10 = 41.
        float h = lineHeight(font, lines.length) + 2f * style.padY();
        placement.begin(screenW, screenH, w, h);
        // The finally makes placement.end run even if drawing throws, so begin and end stay
        // paired.
        try {
            plate(r, w, h);
            // textY places the whole text block vertically inside the plate; each row then steps
            // down by one line height plus LINE_GAP.
            float y = style.textY(0f, h, lineHeight(font, lines.length), style.padY());
            for (int i = 0; i < lines.length; i++) {
                // A zero entry, or no array at all, falls back to the primary colour, so callers
                // mark only the lines they want recoloured.
                int color = colors != null && colors[i] != 0 ? colors[i] : color();
                // Truncated to the width inside the left and right padding; textX then aligns the
                // truncated text horizontally.
                String text = font.ellipsis(lines[i], w - 2f * style.padX());
                label(r, font, text, style.textX(0f, w,
                        font.width(text), style.padX()), y, color);
                y += font.drawHeight + LINE_GAP;
            }
        } finally { placement.end(); }
    }

    // ---- formatted rows: HudFormat -------------------------------------------------

    /**
     * Draws a single formatted value on one plate of the given width.
     */
    protected final void drawSingleValue(Renderer r, int screenW, int screenH, float boxWidth, HudFormat fmt,
            int valueColor, HudFormat.Line content) {
        // Always uses the renderer's value font, scaled by the style, whereas drawLines takes the
        // font from the caller.
        HudFont font = style.font(r, r.value);
        // Unlike drawLines, the border inset is added to the padding on each side. The width is
        // the boxWidth parameter, which hides the module's setting of the same name.
        HudFormat.Line line = content.ellipsis(font, boxWidth - 2f * (style.padX() + style.borderInset()));
        // The height is one scaled line plus top and bottom padding.
        float h = font.drawHeight + 2f * style.padY();
        placement.begin(screenW, screenH, boxWidth, h);
        try {
            plate(r, boxWidth, h);
            fmt.draw(r, font, line, style.textX(0f, boxWidth, line.width(font),
                    style.padX() + style.borderInset()), style.textY(0f, h, font.drawHeight, style.padY()),
                    valueColor);
        } finally { placement.end(); }
    }

    /**
     * Draws a vertical stack of formatted rows inside the one placement.
     *
     * @param valueColor base color of each row
     */
    protected final void drawValues(Renderer r, int screenW, int screenH, FontRenderer f,
            HudFormat fmt, int valueColor, HudFormat.Line... lines) { drawValues(r, screenW, screenH,
            style.font(r, f), fmt, valueColor, null, lines); }

    /**
     * Takes an already scaled HudFont, so style.font is not applied again.
     */
    protected final void drawValues(Renderer r, int screenW, int screenH, HudFont font,
            HudFormat fmt, int valueColor, HudFormat.Line... lines) { drawValues(r, screenW, screenH, font,
            fmt, valueColor, null, lines); }

    /** As above, with optional per-line color override ({@code 0} = use the primary color). */
    protected final void drawValues(Renderer r, int screenW, int screenH, FontRenderer f,
            HudFormat fmt, int[] colors, HudFormat.Line... lines) { drawValues(r, screenW, screenH,
            style.font(r, f), fmt, color(), colors, lines); }

    /**
     * Shared body of the drawValues overloads. It sizes the plate as drawLines does, but insets
     * text by padding plus border inset. Each row is drawn piece by piece through fmt, so value
     * pieces can take their own colour.
     */
    private void drawValues(Renderer r, int screenW, int screenH, HudFont font,
            HudFormat fmt, int valueColor, int[] colors, HudFormat.Line[] lines) {
        if (lines.length == 0) return;
        float w = boxWidth.getFloat();
        float minX = style.padX() + style.borderInset();
        float h = lineHeight(font, lines.length) + 2f * style.padY();
        placement.begin(screenW, screenH, w, h);
        try {
            plate(r, w, h);
            float y = style.textY(0f, h, lineHeight(font, lines.length), style.padY());
            for (int i = 0; i < lines.length; i++) {
                // A per-line colour replaces the base colour; fmt.draw still gives value pieces
                // the value colour.
                int color = colors != null && colors[i] != 0 ? colors[i] : valueColor;
                // The row's pieces are cut to fit; the same Line comes back when nothing needs
                // cutting.
                HudFormat.Line line = lines[i].ellipsis(font, w - 2f * minX);
                fmt.draw(r, font, line, style.textX(0f, w,
                        line.width(font), minX), y,
                        color);
                y += font.drawHeight + LINE_GAP;
            }
        } finally { placement.end(); }
    }
}
