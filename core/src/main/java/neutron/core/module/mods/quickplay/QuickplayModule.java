/*
 * Joins a Hypixel game with one key: pressing the join key sends /play with the chosen game's id
 * through the Quickplay handle, while a multiplayer world is active with no screen open.
 * Registered only where the game hands out its Quickplay handles.
 */
package neutron.core.module.mods.quickplay;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.ModuleManager;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.ModeSetting;

/** One-key game joining. */
public final class QuickplayModule extends Module {
    private static final String NAME = "Quickplay";

    private final ModeSetting mode = register(new ModeSetting("Game", new String[] {
            "bedwars_eight_one", "bedwars_eight_two", "bedwars_four_four", "skywars_solo_normal",
            "skywars_teams_normal", "duels_classic_duel", "duels_sumo_duel", "duels_bridge_duel"},
            "bedwars_eight_one"));
    private final KeybindSetting joinKey = register(new KeybindSetting("Join Key", 0, true));

    private QuickplayModule(GameAccess game) {
        super(game, NAME, "Joins a chosen game with one key.", Category.MISC);
    }

    public static void register(ModuleManager modules, GameAccess game) {
        if (game == null || game.quickplayAccess() != null) modules.register(new QuickplayModule(game));
        else modules.reject(NAME, "Quickplay is unavailable");
    }

    @Override
    public void onKeyPressed(int keyCode) {
        RenderAccess.Quickplay quickplay = game.quickplayAccess();
        if (keyCode != joinKey.get() || quickplay == null) return;
        if (quickplay.activeWorld() != null) quickplay.sendCommand("play " + mode.get());
    }
}
