/*
 * Shows the player's hidden saturation and, while holding food, the saturation one bite of it
 * restores. Registered only where the game hands out its food-stats access.
 */
package neutron.core.module.mods.saturation;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.ModuleManager;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFormat;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** Saturation readout. */
public final class SaturationModule extends HudElement {
    private static final String NAME = "Saturation";

    private final HudFormat format = new HudFormat(this, "Saturation", "{label}: {value}");

    private SaturationModule(GameAccess game) {
        super(game, NAME, "Shows your saturation and what held food restores.", Category.HUD,
                50, 85, HudLayout.Anchor.BOTTOM, 100, 40, 0xFFFFFFFF);
    }

    public static void registerIfAvailable(ModuleManager modules, GameAccess game) {
        if (game == null || game.saturationAccess() != null) modules.register(new SaturationModule(game));
        else modules.reject(NAME, "Food stats are unavailable");
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        SaturationAccess access = game.saturationAccess();
        if (access == null) return;
        float saturation = access.saturation();
        if (Float.isNaN(saturation)) return;
        SaturationAccess.HeldFood food = access.heldFood();
        String value = String.format("%.1f", saturation)
                + (food == null ? "" : String.format(" (+%.1f)", food.saturation));
        drawSingleValue(r, screenWidth, screenHeight, boxWidth.getFloat(), format, color(), format.line(value));
    }
}
