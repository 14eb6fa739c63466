/*
 * Light Overlay: sets the game's gamma option to a level of its own while enabled, within the
 * option's range of 0 to 1. On the modern releases the adapter's ScopedGammaAccess writes the
 * option and, when disabled, puts back the gamma it replaced.
 */
package neutron.core.module.mods.lightoverlay;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.NumberSetting;
import neutron.spi.port.ScopedGammaAccess;

public final class LightOverlayModule extends Module {
    private final NumberSetting level = register(new NumberSetting("Level", 0, 1, 0.05, 1));
    private final ScopedGammaAccess gamma;

    public LightOverlayModule(GameAccess game) {
        super(game, "Light Overlay", "Set the game's brightness to a level of your own.", Category.RENDER);
        gamma = game.feature(ScopedGammaAccess.class).orElseThrow();
        level.onChange(() -> { if (isEnabled()) onEnable(); });
    }

    @Override protected void onEnable() { gamma.setGamma(level.getDouble()); }

    @Override protected void onDisable() { gamma.restoreGamma(); }
}
