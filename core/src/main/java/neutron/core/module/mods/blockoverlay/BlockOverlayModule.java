/*
 * Block Overlay: draws the outline of the block under the crosshair in a chosen colour and width,
 * with its faces shaded at the fill opacity. On 1.8.9 the world pass hands the selected block's
 * box to drawSelection, which draws it through OpenGlWorldOverlay in place of the game's outline;
 * on the modern releases the adapter's BlockSelectionAccess asks the module's renderer for the
 * style of each selection while the module is on.
 */
package neutron.core.module.mods.blockoverlay;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.render.OpenGlWorldOverlay;
import neutron.spi.port.BlockSelectionAccess;

public final class BlockOverlayModule extends Module {
    private final ColorSetting color = register(new ColorSetting("Color", 0xFF000000));
    private final NumberSetting width = register(new NumberSetting("Line Width", 1, 5, 0.5, 2));
    private final NumberSetting fill = register(new NumberSetting("Fill Opacity", 0, 1, 0.05, 0.2));
    /** The adapter's selection port on the modern releases; null on 1.8.9. */
    private final BlockSelectionAccess selection;

    public BlockOverlayModule(GameAccess game) {
        super(game, "Block Overlay", "Change the outline of the block you look at.", Category.RENDER);
        selection = game.feature(BlockSelectionAccess.class).orElse(null);
    }

    @Override protected void onEnable() {
        if (selection != null) selection.setRenderer(s -> s.submit(style()));
    }

    @Override protected void onDisable() {
        if (selection != null) selection.setRenderer(null);
    }

    /** The outline opaque and the fill at the fill opacity, both in the chosen colour. */
    BlockSelectionAccess.Style style() {
        int rgb = color.argb() & 0xFFFFFF;
        return new BlockSelectionAccess.Style(0xFF000000 | rgb, Math.round(fill.getFloat() * 255) << 24 | rgb,
                width.getFloat());
    }

    /** Draws the 1.8.9 selection box; true when it did, so the game's outline is skipped. */
    public boolean drawSelection(RenderAccess.Box box) {
        if (!isEnabled() || selection != null || box == null) return false;
        OpenGlWorldOverlay.selection(box, color.argb() & 0xFFFFFF, width.getFloat(), fill.getFloat());
        return true;
    }
}
