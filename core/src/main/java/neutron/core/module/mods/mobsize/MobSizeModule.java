/*
 * Mob Size: scales the models of the player, other players, hostile and passive mobs and NPCs by
 * their own factor. On the modern releases the adapter's MobSizeAccess takes the five factors;
 * disabling hands it all ones, the game's sizes.
 */
package neutron.core.module.mods.mobsize;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.Setting;
import neutron.spi.port.MobSizeAccess;

public final class MobSizeModule extends Module {
    private final NumberSetting self = register(new NumberSetting("Self", 0.25, 2, 0.05, 1));
    private final NumberSetting players = register(new NumberSetting("Players", 0.25, 2, 0.05, 1));
    private final NumberSetting hostile = register(new NumberSetting("Hostile", 0.25, 2, 0.05, 1));
    private final NumberSetting passive = register(new NumberSetting("Passive", 0.25, 2, 0.05, 1));
    private final NumberSetting npc = register(new NumberSetting("NPC", 0.25, 2, 0.05, 1));
    private final MobSizeAccess sizes;

    public MobSizeModule(GameAccess game) {
        super(game, "Mob Size", "Change the size of players and mobs.", Category.RENDER);
        sizes = game.feature(MobSizeAccess.class).orElseThrow();
        for (Setting<?> setting : getSettings()) setting.onChange(() -> { if (isEnabled()) onEnable(); });
    }

    @Override protected void onEnable() {
        sizes.scales(self.getFloat(), players.getFloat(), hostile.getFloat(), passive.getFloat(), npc.getFloat());
    }

    @Override protected void onDisable() { sizes.scales(1, 1, 1, 1, 1); }
}
