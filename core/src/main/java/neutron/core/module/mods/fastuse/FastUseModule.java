/*
 * Shortens the pause between repeated item uses while the use key is held: every tick the game's
 * use delay is capped at the chosen number of ticks. Registered only where the game hands out its
 * use-key handle.
 */
package neutron.core.module.mods.fastuse;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.ModuleManager;
import neutron.core.module.settings.NumberSetting;

/** Capped delay between item uses. */
public final class FastUseModule extends Module {
    private static final String NAME = "Fast Use";

    private final NumberSetting delay = register(new NumberSetting("Delay", 0, 4, 1, 0));

    private FastUseModule(GameAccess game) {
        super(game, NAME, "Uses and places items faster while the use key is held.", Category.PLAYER);
    }

    public static void register(ModuleManager modules, GameAccess game) {
        if (game == null || game.fastUse() != null) modules.register(new FastUseModule(game));
        else modules.reject(NAME, "Use delay is unavailable");
    }

    @Override
    public void onTick() {
        RenderAccess.FastUse use = game.fastUse();
        if (use != null) use.capDelay((int) delay.getDouble());
    }
}
