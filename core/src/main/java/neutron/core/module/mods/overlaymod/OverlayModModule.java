/*
 * Overlay Mod: lowers and fades the fire overlay and hides the pumpkin, portal, water and powder
 * snow overlays. On the modern releases the adapter's ScreenOverlayAccess takes the settings (its
 * fire hooks work them out through FireOverlay); disabling hands back the game's overlays.
 */
package neutron.core.module.mods.overlaymod;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.Setting;
import neutron.spi.port.ScreenOverlayAccess;

public final class OverlayModModule extends Module {
    private final NumberSetting fireHeight = register(new NumberSetting("Fire Height", 0, 1, 0.05, 1));
    private final NumberSetting fireOpacity = register(new NumberSetting("Fire Opacity", 0, 1, 0.05, 1));
    private final BoolSetting pumpkin = register(new BoolSetting("Hide Pumpkin", true));
    private final BoolSetting portal = register(new BoolSetting("Hide Portal", false));
    private final BoolSetting water = register(new BoolSetting("Hide Water", false));
    private final BoolSetting powderSnow = register(new BoolSetting("Hide Powder Snow", false));
    private final ScreenOverlayAccess overlays;

    public OverlayModModule(GameAccess game) {
        super(game, "Overlay Mod", "Change or hide the fire, pumpkin, portal, water and powder snow overlays.",
                Category.RENDER);
        overlays = game.feature(ScreenOverlayAccess.class).orElseThrow();
        for (Setting<?> setting : getSettings()) setting.onChange(() -> { if (isEnabled()) onEnable(); });
    }

    @Override protected void onEnable() {
        overlays.fire(fireHeight.getFloat(), fireOpacity.getFloat());
        overlays.hide(pumpkin.isOn(), portal.isOn(), water.isOn());
        overlays.hidePowderSnow(powderSnow.isOn());
    }

    @Override protected void onDisable() {
        overlays.fire(1, 1);
        overlays.hide(false, false, false);
        overlays.hidePowderSnow(false);
    }
}
