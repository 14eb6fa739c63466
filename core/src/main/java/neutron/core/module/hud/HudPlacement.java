/*
 * Stores a HUD element's anchor, offsets and user scale as module settings, turns them into screen
 * bounds, and wraps drawing in a translated, scaled scope of the renderer's matrix stack. A render runs begin or
 * beginMeasured, which resolves the bounds, then the caller draws in local coordinates, then end
 * pops the matrix, so every begin needs exactly one end. A position in the old format, handed in
 * through migrate, sits in the legacy resolver until the first render. Until then
 * savePendingMigration writes the old keys back. On that render move rewrites it as an anchor and
 * offsets and sets the flag that consumeMigration reports. Visibility combines the module's
 * enabled flag with an optional toggle for this placement.
 */
package neutron.core.module.hud;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.function.DoubleSupplier;

import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.SettingDescriptor;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.hud.HudPreview;
import neutron.core.ui.render.Renderer;

/**
 * A named HUD element's anchored position and user scale. Every placement adds an anchor
 * choice, two offset sliders and one scale slider to the module's settings.
 *
 * <p>Placements with an old-format position keep rendering where they were until their first
 * render, which rewrites the position as an anchor and offsets.
 */
public final class HudPlacement {

    /** Anchor labels in dropdown order. */
    private static final String[] ANCHORS = Arrays.stream(HudLayout.Anchor.values())
            .map(a -> a.label).toArray(String[]::new);

    /** Builds an old-format bounds resolver for {@link #migrate}. */
    public abstract static class LegacyLayout {
        /**
         * The old-format key/value map given to migrate; savePendingMigration copies it back into
         * saved properties while conversion is pending.
         */
        private Map<String, Object> properties; // set by migrate() — where the old keys live

        /** Resolves the saved bounds for this rendering area and scaled size. */
        public abstract HudLayout.Bounds bounds(int screenWidth, int screenHeight,
                                                float boxWidth, float boxHeight);

        /** Chooses the anchor used when rewriting the computed placement. */
        public HudLayout.Anchor anchor(HudLayout.Bounds bounds, int screenWidth, int screenHeight) {
            // By default the anchor is whichever one HudLayout.nearest picks for the resolved
            // bounds; subclasses may override this to force a particular anchor.
            return HudLayout.nearest(bounds, screenWidth, screenHeight);
        }
    }

    public final String name;

    /**
     * The names of these three settings are the keys that migrate checks and savePendingMigration
     * removes.
     */
    final ModeSetting anchor;
    final NumberSetting offsetX;
    final NumberSetting offsetY;
    final NumberSetting scale;

    /**
     * Declared defaults restored by resetPosition; defaultAnchor is also passed as the fallback
     * when a saved label is mapped back to an anchor.
     */
    private final HudLayout.Anchor defaultAnchor;
    private final float defaultX, defaultY;
    private final HudOverlayModule module;
    private final BoolSetting toggle;
    /**
     * Read on every layout; a value of zero or less means no fixed width in boxWidth, while
     * layoutWidth takes the larger of it and the natural width.
     */
    private final DoubleSupplier fixedWidth;
    /**
     * Last resolved bounds, written by beginMeasured and move and cleared by clearBounds; null
     * before the first draw.
     */
    private HudLayout.Bounds bounds;
    /**
     * Non-null exactly while an old-format position is pending.
     */
    private LegacyLayout legacy;
    private boolean migrated;

    HudPlacement(String name, String idSuffix, HudLayout.Anchor defaultAnchor,
                 float defaultX, float defaultY, DoubleSupplier fixedWidth,
                 HudOverlayModule module, BoolSetting toggle) {
        this.name = name;
        this.defaultAnchor = defaultAnchor;
        this.defaultX = defaultX;
        this.defaultY = defaultY;
        this.fixedWidth = fixedWidth;
        this.module = module;
        this.toggle = toggle;
        // Setting names are prefixed with idSuffix so several placements in one module get
        // distinct keys.
        anchor = new ModeSetting(idSuffix + "Anchor", ANCHORS, defaultAnchor.label);
        // Offsets range over ±16384 in half-unit steps.
        offsetX = new NumberSetting(idSuffix + "Offset X", -16384, 16384, 0.5, defaultX);
        offsetY = new NumberSetting(idSuffix + "Offset Y", -16384, 16384, 0.5, defaultY);
        // User scale runs from 0.5 to 2.0 in 0.05 steps, starting at 1.
        scale = new NumberSetting(idSuffix + "Scale", 0.5, 2.0, 0.05, 1.0);
        anchor.describe(placementHelp("Screen edge or corner used as the reference for this HUD element."));
        offsetX.describe(placementHelp("Horizontal distance from the anchor."));
        offsetY.describe(placementHelp("Vertical distance from the anchor."));
        scale.describe(placementHelp("Size of this HUD element. You can also resize it in Edit HUD."));
        // Any hand edit replaces a pending old-format position.
        anchor.onChange(this::clearLegacy);
        offsetX.onChange(this::clearLegacy);
        offsetY.onChange(this::clearLegacy);
    }

    private static SettingDescriptor.Presentation placementHelp(String description) {
        return new SettingDescriptor.Presentation("", description, "HUD Position",
                Collections.emptyList(), null);
    }

    private void clearLegacy() {
        legacy = null;
    }

    public HudLayout.Anchor anchor() {
        // Maps the stored label back to an anchor.
        return HudLayout.Anchor.fromLabel((String) anchor.get(), defaultAnchor);
    }

    /** The user scale setting of this placement. */
    public NumberSetting scale() {
        return scale;
    }

    /** @return whether the module is enabled and this placement's own toggle, if any, is on. */
    public boolean visible() {
        return module.isEnabled() && (toggle == null || toggle.isOn());
    }

    /** Returns the module's drawable example for this placement. */
    public HudPreview example(Renderer renderer) {
        return module.example(renderer, this);
    }

    /** Turns the HUD on or off in its visibility-owner model. */
    public void setVisible(boolean visible) {
        // Without its own toggle, the placement's visibility is simply the module's enabled flag.
        if (toggle == null) {
            module.setEnabled(visible);
            return;
        }
        toggle.set(visible);
        // Showing this placement while the module is off switches off every sibling toggle that
        // was on before enabling the module, so only this one appears; hiding never disables the
        // module.
        if (visible && !module.isEnabled()) {
            for (HudPlacement sibling : module.placements())
                if (sibling != this && sibling.toggle != null && sibling.toggle.isOn())
                    sibling.toggle.set(false);
            module.setEnabled(true);
        }
    }

    /** @return where this HUD was drawn last, or {@code null} if it has not been drawn. */
    public HudLayout.Bounds bounds() {
        return bounds;
    }

    /**
     * Where this HUD lands and how large it becomes, without opening its transform.
     *
     * @param boxWidth  the layout-coordinate width before scaling
     * @param boxHeight the layout-coordinate height before scaling
     */
    public HudLayout.Bounds resolve(int screenWidth, int screenHeight, float boxWidth, float boxHeight) {
        // Scale is applied before anything else, and both sizes are rounded up later, e.g. width
        // 37 at scale 1.5 gives 55.5, drawn as 56.
        boxWidth *= scale.getFloat();
        boxHeight *= scale.getFloat();
        if (legacy != null) {
            // A pending old-format position is resolved by the old layout until it is rewritten
            // as anchored.
            HudLayout.Bounds old = legacy.bounds(screenWidth, screenHeight,
                    boxWidth, boxHeight);
            return new HudLayout.Bounds(old.x, old.y, (float) Math.ceil(boxWidth), (float) Math.ceil(boxHeight));
        }
        return HudLayout.resolve(anchor(), offsetX.getFloat(), offsetY.getFloat(),
                screenWidth, screenHeight, (float) Math.ceil(boxWidth), (float) Math.ceil(boxHeight))
                .onScreen(screenWidth, screenHeight);
    }

    /** Rewrites the anchor and offsets from exact bounds. */
    public void move(HudLayout.Anchor nextAnchor, HudLayout.Bounds next,
                     int screenWidth, int screenHeight) {
        // Offsets are derived by HudLayout from the exact bounds for the new anchor; storing
        // bounds lets bounds() report the new position at once.
        anchor.set(nextAnchor.label);
        offsetX.set(Double.valueOf(HudLayout.offsetX(nextAnchor, next, screenWidth)));
        offsetY.set(Double.valueOf(HudLayout.offsetY(nextAnchor, next, screenHeight)));
        bounds = next;
    }

    /** Restores this placement's declared position. */
    public void resetPosition() {
        // Scale and the last drawn bounds are left unchanged.
        anchor.set(defaultAnchor.label);
        offsetX.set(Double.valueOf(defaultX));
        offsetY.set(Double.valueOf(defaultY));
    }

    void clearBounds() {
        bounds = null;
    }

    /**
     * The width content may use in layout coordinates. The fixed width participates in
     * anchoring even when the drawn content is narrower.
     */
    public float layoutWidth(float naturalWidth) {
        // E.g. natural width 80 with fixed width 120 lays out as 120; a non-positive fixed width
        // leaves 80.
        return Math.max(naturalWidth, (float) fixedWidth.getAsDouble());
    }

    /** The width drawn for measured content: the fixed width if one is set, else the measured one. */
    public float boxWidth(float measuredWidth) {
        float fixed = (float) fixedWidth.getAsDouble();
        return fixed > 0f ? fixed : measuredWidth;
    }

    /**
     * Begins a HUD from its measured width. If a fixed width is set, all drawing is scaled
     * uniformly to fit that box.
     */
    public void begin(int screenWidth, int screenHeight, float measuredWidth, float height) {
        // E.g. measured 80 with fixed 120 gives draw 120 and fit 1.5, so a height of 10 becomes 15
        // and content drawn 80 wide fills the 120-wide box. A measured width of zero keeps fit at
        // 1 rather than dividing by zero.
        float draw = boxWidth(measuredWidth);
        float fit = measuredWidth > 0f ? draw / measuredWidth : 1f;
        beginMeasured(screenWidth, screenHeight, draw, height * fit, fit);
    }

    /**
     * Begins an already-final box, without applying the fixed width.
     */
    public void beginMeasured(int screenWidth, int screenHeight, float boxWidth, float height) {
        beginMeasured(screenWidth, screenHeight, boxWidth, height, 1f);
    }

    private void beginMeasured(int screenWidth, int screenHeight, float boxWidth, float height, float fit) {
        // Bounds are resolved first because a pending legacy conversion takes its anchor and
        // offsets from exactly these bounds.
        bounds = resolve(screenWidth, screenHeight, boxWidth, height);
        if (legacy != null) {
            // A legacy position converts to an anchor and offsets the first time the HUD renders.
            move(legacy.anchor(bounds, screenWidth, screenHeight), bounds, screenWidth, screenHeight);
            migrated = true;
        }
        // Translate to the box origin, then scale by user scale times fit, so drawing code works
        // in unscaled coordinates from 0,0.
        float applied = scale.getFloat() * fit;
        Renderer.pushTransform(bounds.x, bounds.y, applied, applied, 0f);
    }

    /** Closes this placement's {@link #begin scaled, translated} scope. */
    public void end() {
        // Must run once after each begin or beginMeasured, or the matrix stack is left
        // unbalanced.
        Renderer.popTransform();
    }

    /** Adds an old-format position that is used until the first render rewrites it as anchored. */
    public void migrate(Map<String, Object> properties, Map<String, Object> legacyProperties,
                        LegacyLayout resolver) {
        // Any of the anchored keys present means the current format is already saved.
        if (properties.get(anchor.getName()) instanceof String
                || properties.containsKey(offsetX.getName())
                || properties.containsKey(offsetY.getName()))
            return;
        // Otherwise resolve bounds through the old layout until the first render converts them.
        legacy = resolver;
        legacy.properties = legacyProperties;
    }

    /** While a migration is pending, saves the old-format keys instead of the anchored ones. */
    void savePendingMigration(Map<String, Object> properties) {
        // Nothing is pending, so the anchored keys are saved normally.
        if (legacy == null) return;
        // The anchored keys are swapped for the old ones, so a save before the first render keeps
        // the old format and the next migrate call takes the legacy path again.
        properties.remove(anchor.getName());
        properties.remove(offsetX.getName());
        properties.remove(offsetY.getName());
        properties.putAll(legacy.properties);
    }

    /** @return whether this placement has converted its old-format position since the last call. */
    boolean consumeMigration() {
        // Reports a conversion once, then resets the flag.
        boolean result = migrated;
        migrated = false;
        return result;
    }
}
