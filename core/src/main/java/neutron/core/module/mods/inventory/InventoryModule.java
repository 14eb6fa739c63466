/*
 * Sets how container screens look through the game's inventory port: the dark background, centring
 * beside potion effects and the tooltip scale are handed over when the module is enabled or a
 * setting changes, and cleared back to vanilla when it is disabled.
 */
package neutron.core.module.mods.inventory;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.Setting;
import neutron.spi.port.InventoryPresentation;

/** Background and tooltip size of container screens. */
public final class InventoryModule extends Module {
    private final BoolSetting background = register(new BoolSetting("Dark Background", true));
    private final BoolSetting center = register(new BoolSetting("Center With Effects", false));
    private final NumberSetting tooltipScale = register(new NumberSetting("Tooltip Scale", 0.5, 2, 0.05, 1));
    private final InventoryPresentation port;

    public InventoryModule(GameAccess game) {
        super(game, "Inventory", "Changes the background and tooltips of inventory screens.", Category.RENDER);
        this.port = game.feature(InventoryPresentation.class).orElseThrow();
        for (Setting<?> setting : getSettings()) setting.onChange(() -> { if (isEnabled()) onEnable(); });
    }

    @Override
    protected void onEnable() {
        port.apply(background.isOn(), center.isOn(), tooltipScale.getFloat());
    }

    @Override
    protected void onDisable() {
        port.clear();
    }
}
