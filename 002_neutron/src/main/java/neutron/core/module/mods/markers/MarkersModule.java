/*
 * Markers: labels placed at points in the world, drawn by MarkerRenderer with a diamond under the
 * text and the distance to the player. This module holds how they look: label scale, fade-in,
 * compact single-line labels, an optional background box in a chosen colour, and text shadow.
 * Each label gets its own colour from its text, so the same label always looks the same.
 */
package neutron.core.module.mods.markers;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.theme.Theme;

public final class MarkersModule extends Module {
    final NumberSetting scale = register(new NumberSetting("Scale", 0.5, 3, 0.1, 1));
    final BoolSetting animate = register(new BoolSetting("Fade In", true));
    final BoolSetting compact = register(new BoolSetting("Compact", false));
    final BoolSetting background = register(new BoolSetting("Background", true));
    final ColorSetting backgroundColor = register(new ColorSetting("Background Color", 0xFF000000));
    final BoolSetting shadow = register(new BoolSetting("Text Shadow", true));

    public MarkersModule(GameAccess game) {
        super(game, "Markers", "Places labelled markers in the world.", Category.WORLD);
    }

    /** 0xRRGGBB for a label: the accent colour at a hue taken from its text. */
    int color(String label) {
        return Theme.accentAt(Math.floorMod(label.hashCode(), 360)) & 0xFFFFFF;
    }
}
