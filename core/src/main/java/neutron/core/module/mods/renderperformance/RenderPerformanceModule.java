/*
 * Render Performance: turns off the alternate block models that the game picks by position, so
 * every block of a kind draws the same. On the modern releases it goes through RenderDetails to the
 * adapter's RenderDetailsAccess, which rebuilds the loaded sections; disabling hands back the
 * game's own.
 */
package neutron.core.module.mods.renderperformance;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.mods.renderdetails.RenderDetails;
import neutron.core.module.settings.BoolSetting;

public final class RenderPerformanceModule extends Module {
    private final BoolSetting alternate = register(new BoolSetting("Alternate Blocks", false));
    private final RenderDetails details;

    public RenderPerformanceModule(GameAccess game, RenderDetails details) {
        super(game, "Render Performance", "Draw the world with fewer block variants.", Category.RENDER);
        this.details = details;
        alternate.onChange(() -> { if (isEnabled()) onEnable(); });
    }

    @Override protected void onEnable() { details.set(RenderDetails.ALTERNATE, alternate.isOn() ? 1 : 0); }

    @Override protected void onDisable() { details.set(RenderDetails.ALTERNATE, -1); }
}
