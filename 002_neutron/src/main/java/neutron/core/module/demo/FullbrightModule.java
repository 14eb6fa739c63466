/*
 * Raises the game's gamma while enabled and puts back the gamma it replaced when disabled. The
 * brightness applied is a setting; changing it while enabled applies it at once.
 */
package neutron.core.module.demo;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.NumberSetting;

/** Full brightness through the gamma option. */
public final class FullbrightModule extends Module {
    private final NumberSetting gamma = register(new NumberSetting("Brightness", 1, 16, 0.5, 10));
    /** The gamma in effect before enabling; NaN while nothing is replaced. */
    private float previous = Float.NaN;

    public FullbrightModule(GameAccess game) {
        super(game, "Fullbright", "Lights up dark places by raising the gamma.", Category.RENDER);
        gamma.onChange(() -> {
            if (isEnabled()) game.setGamma(gamma.getFloat());
        });
    }

    @Override
    protected void onEnable() {
        previous = game.setGamma(gamma.getFloat());
    }

    @Override
    protected void onDisable() {
        if (!Float.isNaN(previous)) game.setGamma(previous);
        previous = Float.NaN;
    }
}
