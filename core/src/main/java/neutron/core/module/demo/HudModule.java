/*
 * The HUD module: lists the names of the enabled modules in the menu's accent colour, in
 * registration order, and carries the theme's accent colour as its setting so the choice is saved
 * with the module.
 */
package neutron.core.module.demo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.ModuleManager;
import neutron.core.module.hud.HudElement;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.Theme;

/** List of enabled modules drawn in the theme's accent colour. */
public final class HudModule extends HudElement {
    private final ModuleManager modules;
    private final Theme theme;

    public HudModule(GameAccess game, ModuleManager modules, Theme theme) {
        super(game, "HUD", "Lists the enabled modules in the accent colour.", Category.HUD,
                100, 0, HudLayout.Anchor.TOP_RIGHT, 8, 8, 0xFFFFFFFF);
        this.modules = modules;
        this.theme = theme;
        register(theme.accentSetting());
    }

    /** The theme's current accent colour. */
    int accent() {
        return theme.accent();
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        List<String> names = new ArrayList<>();
        for (Module module : modules.enabledModules()) if (module != this) names.add(module.getName());
        int[] colors = new int[names.size()];
        Arrays.fill(colors, theme.accent());
        drawLines(r, screenWidth, screenHeight, r.label, names.toArray(new String[0]), colors);
    }
}
