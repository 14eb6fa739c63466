/*
 * Shows the ridden mount's health in hearts, speed in blocks per second and jump height in blocks.
 * Speed is the movement attribute times 43.17, the blocks per second one attribute unit moves, and
 * the jump height follows the usual cubic fit of the jump strength. Nothing is drawn while not
 * riding. Registered only where the game hands out its mount handles.
 */
package neutron.core.module.mods.horsestats;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.ModuleManager;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFormat;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** Ridden mount's health, speed and jump. */
public final class HorseStatsModule extends HudElement {
    private static final String NAME = "Horse Stats";

    private final HudFormat format = new HudFormat(this, null, "{label}: {value}");

    private HorseStatsModule(GameAccess game) {
        super(game, NAME, "Shows the health, speed and jump of the horse you ride.", Category.HUD,
                0, 40, HudLayout.Anchor.LEFT, 8, -40, 0xFFFFFFFF);
    }

    public static void register(ModuleManager modules, GameAccess game) {
        if (game == null || game.horseStats() != null) modules.register(new HorseStatsModule(game));
        else modules.reject(NAME, "Mount details are unavailable");
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        RenderAccess.HorseStats horse = game.horseStats();
        double[] stats = horse == null ? null : horse.stats();
        if (stats == null) return;
        double jump = stats[2];
        double height = -0.1817584952 * jump * jump * jump + 3.689713992 * jump * jump
                + 2.128599134 * jump - 0.343930367;
        drawValues(r, screenWidth, screenHeight, r.value, format, color(),
                format.row("Health", String.format("%.1f \u2764", stats[0] / 2)),
                format.row("Speed", String.format("%.2f b/s", stats[1] * 43.17)),
                format.row("Jump", String.format("%.2f b", height)));
    }
}
