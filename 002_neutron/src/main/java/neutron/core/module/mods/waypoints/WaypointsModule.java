/*
 * Waypoints: saved points in the world (WaypointStore), drawn by WaypointRenderer as light beams,
 * block outlines and labels with the distance. This module holds how they are drawn: which parts
 * show, the outline width, the label's scale, padding, background, border, icon and shadow, and
 * whether labels show only while the view points near them.
 */
package neutron.core.module.mods.waypoints;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;

public final class WaypointsModule extends Module {
    final BoolSetting beams = register(new BoolSetting("Beams", true));
    final BoolSetting highlight = register(new BoolSetting("Highlight Block", true));
    final NumberSetting lineWidth = register(new NumberSetting("Line Width", 1, 5, 0.5, 2));
    /** Labels show only while the view is within 12 degrees of the waypoint. */
    final BoolSetting near = register(new BoolSetting("Only When Looking", false));
    final NumberSetting scale = register(new NumberSetting("Label Scale", 0.5, 3, 0.1, 1));
    final BoolSetting distance = register(new BoolSetting("Distance", true));
    final NumberSetting padding = register(new NumberSetting("Padding", 0, 8, 1, 3));
    final BoolSetting background = register(new BoolSetting("Background", true));
    final BoolSetting border = register(new BoolSetting("Border", false));
    final BoolSetting icons = register(new BoolSetting("Icon", true));
    final NumberSetting iconScale = register(new NumberSetting("Icon Scale", 0.5, 3, 0.1, 1));
    final BoolSetting shadow = register(new BoolSetting("Text Shadow", true));

    public WaypointsModule(GameAccess game) {
        super(game, "Waypoints", "Shows saved points in the world.", Category.WORLD);
    }
}
