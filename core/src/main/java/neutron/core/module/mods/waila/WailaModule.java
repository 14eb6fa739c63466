/*
 * Shows the name of the block or entity under the crosshair; nothing is drawn while the crosshair
 * points at nothing. Registered only where the game hands out its crosshair-target resolver.
 */
package neutron.core.module.mods.waila;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.ModuleManager;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFormat;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** What the crosshair points at. */
public final class WailaModule extends HudElement {
    private static final String NAME = "WAILA";

    private final HudFormat format = new HudFormat(this, "Looking at", "{value}");

    private WailaModule(GameAccess game) {
        super(game, NAME, "Shows what you are looking at.", Category.HUD,
                50, 0, HudLayout.Anchor.TOP, 0, 40, 0xFFFFFFFF);
    }

    public static void register(ModuleManager modules, GameAccess game) {
        if (game == null || game.waila() != null) modules.register(new WailaModule(game));
        else modules.reject(NAME, "Crosshair target is unavailable");
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        RenderAccess.Waila waila = game.waila();
        String target = waila == null ? null : waila.target();
        if (target == null) return;
        drawSingleValue(r, screenWidth, screenHeight, boxWidth.getFloat(), format, color(), format.line(target));
    }
}
