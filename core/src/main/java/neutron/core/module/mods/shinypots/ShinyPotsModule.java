/*
 * Shiny Pots: gives drinkable and splash potions the enchantment foil. On the modern releases the
 * adapter's PotionFoilAccess asks the module's policy per potion; disabling hands it null, the
 * game's foil.
 */
package neutron.core.module.mods.shinypots;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.spi.port.PotionFoilAccess;

public final class ShinyPotsModule extends Module {
    private final BoolSetting potions = register(new BoolSetting("Potions", true));
    private final BoolSetting splash = register(new BoolSetting("Splash Potions", true));
    private final PotionFoilAccess foil;

    public ShinyPotsModule(GameAccess game) {
        super(game, "Shiny Pots", "Make potions glow like enchanted items.", Category.RENDER);
        foil = game.feature(PotionFoilAccess.class).orElseThrow();
    }

    @Override protected void onEnable() { foil.policy(thrown -> thrown ? splash.isOn() : potions.isOn()); }

    @Override protected void onDisable() { foil.policy(null); }
}
