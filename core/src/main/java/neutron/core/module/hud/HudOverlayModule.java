/*
 * Lets a module own any number of independently positioned HUD placements, plus the shared
 * Background Width setting. addPlacement creates each placement, records it and registers its
 * anchor, offset and scale settings with the module. Placements read the width through fixedWidth
 * each time they ask for it. Each HUD frame first clears every placement's bounds and then calls
 * drawHud, and the layout migration methods pass through every placement in list order.
 */
package neutron.core.module.hud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.Setting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.hud.HudPreview;
import neutron.core.ui.hud.HudWidth;
import neutron.core.ui.render.MenuCanvas;
import neutron.core.ui.render.Renderer;

/**
 * Base for in-game HUD modules with one or more placements, each with its own anchor, offsets and scale.
 *
 * <p>{@code onRenderHud} clears the placements' bounds and then calls {@link #drawHud}.</p>
 */
public abstract class HudOverlayModule extends Module {

    /**
     * Insertion order is the order in which placements are cleared, saved and migrated.
     */
    private final List<HudPlacement> placements = new ArrayList<HudPlacement>();

    /** The background width setting. */
    protected final NumberSetting boxWidth;

    /**
     * The "Static Background Width" toggle; registered only by {@link #registerStaticWidth}, otherwise null.
     */
    private BoolSetting staticWidth;

    protected HudOverlayModule(GameAccess game, String name, String description, Category category) {
        super(game, name, description, category);
        // The minimum and default come from HudWidth, keyed by the module name; the maximum is 320
        // and the step is 1.
        this.boxWidth = register(new NumberSetting("Background Width",
                HudWidth.minimum(name), 320.0, 1.0, HudWidth.defaultValue(name)));
    }

    /**
     * Registers the "Static Background Width" toggle with the given default.
     */
    protected final void registerStaticWidth(boolean defaultValue) {
        this.staticWidth = register(new BoolSetting("Static Background Width", defaultValue));
    }

    /**
     * The width handed to placements: {@code 0} when the static-width toggle is registered and off,
     * else the background width setting.
     */
    private double fixedWidth() {
        // With the toggle registered and off, this gives 0. If the toggle was never registered,
        // the setting is always used, so a Background Width of 150 gives 150.
        return staticWidth != null && !staticWidth.isOn() ? 0 : boxWidth.getDouble();
    }

    /**
     * Registers a style setting created by {@link HudStyle} or {@link HudFormat}.
     */
    final <T extends Setting<?>> T styleSetting(T setting) {
        return register(setting);
    }

    /**
     * Adds one independently-positioned HUD element. A null label uses the module name and no setting prefix.
     * {@code isEnabled} belongs to the sub-part, not the host module.
     */
    protected final HudPlacement addPlacement(String label, HudLayout.Anchor anchor,
                                              float offsetX, float offsetY, BoolSetting isEnabled) {
        // Passes fixedWidth as a method reference, so each placement sees the current width
        // setting, not a value copied here. A non-null label gives a setting prefix of the label
        // plus a space.
        HudPlacement p = new HudPlacement(label == null ? getName() : label,
                label == null ? "" : label + " ", anchor, offsetX, offsetY, this::fixedWidth,
                this, isEnabled);
        placements.add(p);
        register(p.anchor);
        register(p.offsetX);
        register(p.offsetY);
        register(p.scale);
        return p;
    }

    public final List<HudPlacement> placements() {
        return Collections.unmodifiableList(placements);
    }

    /** Clears last frame's bounds on every registered placement, then draws the current frame. */
    @Override
    public final void onRenderHud(Renderer r, int screenW, int screenH, float partialTicks) {
        for (HudPlacement placement : placements) {
            // Cleared before drawHud, so a placement that is not begun this frame keeps no bounds
            // from earlier frames.
            placement.clearBounds();
        }
        drawHud(r, screenW, screenH, partialTicks);
    }

    /** Draws the module's placements for the current frame. */
    protected abstract void drawHud(Renderer r, int screenW, int screenH, float partialTicks);

    /**
     * Preview for a placement; defaults to a placeholder showing the placement's name.
     */
    public HudPreview example(Renderer r, HudPlacement placement) {
        return HudPreview.placeholder(new MenuCanvas(r), placement.name);
    }

    /** Migrates old layout keys; does nothing by default. */
    public void loadLegacyLayout(Map<String, Object> legacySettings) {}

    public final void savePendingLayout(Map<String, Object> data) {
        for (HudPlacement placement : placements) placement.savePendingMigration(data);
    }

    public final boolean consumeLayoutMigration() {
        boolean changed = false;
        // Uses |= rather than ||, so every placement consumes its migration even after one has
        // reported a change.
        for (HudPlacement placement : placements) changed |= placement.consumeMigration();
        return changed;
    }
}
