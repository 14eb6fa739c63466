/*
 * Raises the game's gamma while enabled and puts back the gamma it replaced when disabled. The
 * brightness applied is a setting; changing it while enabled applies it at once. On the modern
 * releases, where the gamma option stops at 1, it holds a render-gamma scope of the adapter's
 * OwnedGammaAccess instead, up to the port's maximum, and closes it when disabled.
 */
package neutron.core.module.demo;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.NumberSetting;
import neutron.spi.port.OwnedGammaAccess;

/** Full brightness through the gamma option. */
public final class FullbrightModule extends Module {
    private final NumberSetting gamma = register(new NumberSetting("Brightness", 1, 16, 0.5, 10));
    /** The gamma in effect before enabling; NaN while nothing is replaced. */
    private float previous = Float.NaN;
    private final OwnedGammaAccess owned;
    /** The open render-gamma override on the modern releases; null while none is. */
    private OwnedGammaAccess.Scope scope;

    public FullbrightModule(GameAccess game) {
        super(game, "Fullbright", "Lights up dark places by raising the gamma.", Category.RENDER);
        owned = game == null ? null : game.feature(OwnedGammaAccess.class).orElse(null);
        gamma.onChange(() -> {
            if (scope != null) scope.update(Math.min(gamma.getDouble(), owned.maxRenderGamma()));
            else if (isEnabled()) game.setGamma(gamma.getFloat());
        });
    }

    @Override
    protected void onEnable() {
        if (owned != null) scope = owned.overrideGamma(Math.min(gamma.getDouble(), owned.maxRenderGamma()));
        else previous = game.setGamma(gamma.getFloat());
    }

    @Override
    protected void onDisable() {
        if (scope != null) scope.run();
        scope = null;
        if (!Float.isNaN(previous)) game.setGamma(previous);
        previous = Float.NaN;
    }
}
