/*
 * Shows the player's horizontal speed in blocks per second, measured from the distance the
 * Momentum handle reports for the last tick (20 ticks a second). Registered only where the game hands out its Momentum
 * handles.
 */
package neutron.core.module.mods.momentum;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.ModuleManager;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFormat;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** Horizontal speed readout. */
public final class MomentumModule extends HudElement {
    private static final String NAME = "Momentum";

    private final HudFormat format = new HudFormat(this, style, "Speed", "{label}: {value}{unit}", "{unit}");
    /** Blocks per second over the last tick; NaN without a player. */
    private double speed = Double.NaN;

    private MomentumModule(GameAccess game) {
        super(game, NAME, "Shows how fast you are moving.", Category.HUD,
                50, 80, HudLayout.Anchor.BOTTOM, 0, 70, 0xFFFFFFFF);
    }

    public static void register(ModuleManager modules, GameAccess game) {
        if (game == null || game.momentumAccess() != null) modules.register(new MomentumModule(game));
        else modules.reject(NAME, "Movement details are unavailable");
    }

    @Override
    public void onTick() {
        RenderAccess.Momentum momentum = game.momentumAccess();
        speed = momentum == null ? Double.NaN : momentum.tickDistance() * 20.0;
    }

    @Override
    protected void onDisable() {
        speed = Double.NaN;
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        if (Double.isNaN(speed)) return;
        drawSingleValue(r, screenWidth, screenHeight, boxWidth.getFloat(), format, color(),
                format.lineWithUnit(String.format("%.2f", speed), " b/s"));
    }
}
