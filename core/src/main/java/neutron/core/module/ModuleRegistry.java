/*
 * Builds the client's module set for one game session and returns the populated ModuleManager.
 * Modules that share instances are created up front: the HUD module receives the manager and
 * theme, and the FPS module receives the HUD and keystrokes modules. A module that needs an
 * optional game feature is registered only when that feature is present; otherwise its name gets a
 * rejection reason. Many feature modules are added through their own static register methods,
 * which receive the manager and game.
 */
package neutron.core.module;

import neutron.core.game.GameAccess;
import neutron.core.module.demo.FpsModule;
import neutron.core.module.demo.FullbrightModule;
import neutron.core.module.demo.HudModule;
import neutron.core.module.demo.KeystrokesModule;
import neutron.core.module.hud.ArmorStatusModule;
import neutron.core.module.hud.ClockModule;
import neutron.core.module.hud.CompassModule;
import neutron.core.module.hud.CoordinatesModule;
import neutron.core.module.hud.CpsModule;
import neutron.core.module.hud.MemoryModule;
import neutron.core.module.hud.PingModule;
import neutron.core.module.hud.PotionEffectsModule;
import neutron.core.module.hud.ServerAddressModule;
import neutron.core.module.hud.ToggleSprintModule;
import neutron.core.module.mods.autotexthotkey.AutoTextHotkeyModule;
import neutron.core.module.mods.daycounter.DayCounterModule;
import neutron.core.module.mods.fastuse.FastUseModule;
import neutron.core.module.mods.font.FontModule;
import neutron.core.module.mods.horsestats.HorseStatsModule;
import neutron.core.module.mods.hypixelbedwars.HypixelBedwarsModule;
import neutron.core.module.mods.hypixelstats.HypixelStatsModule;
import neutron.core.module.mods.itemcounter.ItemCounterModule;
import neutron.core.module.mods.itemtracker.ItemTrackerModule;
import neutron.core.module.mods.locatorbar.LocatorBarModule;
import neutron.core.module.mods.momentum.MomentumModule;
import neutron.core.module.mods.packdisplay.PackDisplayModule;
import neutron.core.module.mods.playtime.PlaytimeModule;
import neutron.core.module.mods.potioncounter.PotionCounterModule;
import neutron.core.module.mods.quickplay.QuickplayModule;
import neutron.core.module.mods.radio.RadioModule;
import neutron.core.module.mods.saturation.SaturationModule;
import neutron.core.module.mods.stopwatch.StopwatchModule;
import neutron.core.module.mods.viewangles.ViewAnglesModule;
import neutron.core.module.mods.waila.WailaModule;
import neutron.core.ui.theme.Theme;

public final class ModuleRegistry {
    private ModuleRegistry() {}

    /**
     * The theme is passed only to the HUD module.
     */
    public static ModuleManager create(GameAccess game, Theme theme) {
        ModuleManager modules = new ModuleManager(game);
        HudModule hud = new HudModule(game, modules, theme);
        KeystrokesModule keystrokes = new KeystrokesModule(game);
        // Registration order is also the tick and render order.
        modules.register(hud);
        modules.register(keystrokes);

        modules.register(new FpsModule(game, hud, keystrokes));
        modules.register(new FullbrightModule(game));
        modules.register(new FontModule(game));

        registerHudModules(modules, game);
        SaturationModule.registerIfAvailable(modules, game);
        AutoTextHotkeyModule.register(modules, game);
        FastUseModule.register(modules, game);
        return modules;
    }

    /**
     * The order here continues the tick and render order begun in create. A null game counts as
     * supporting every feature, so every module guarded by supports is registered then.
     */
    private static void registerHudModules(ModuleManager modules, GameAccess game) {
        if (supports(modules, game, GameAccess.Feature.KEYBINDS, "Toggle Sprint")) {
            modules.register(new ToggleSprintModule(game));
        }
        modules.register(new CpsModule(game));
        modules.register(new ClockModule(game));
        modules.register(new MemoryModule(game));
        // One feature check guards two modules, so both names are rejected together when player
        // state is missing.
        if (supports(modules, game, GameAccess.Feature.PLAYER_STATE, "Coordinates", "Compass")) {
            modules.register(new CoordinatesModule(game));
            modules.register(new CompassModule(game));
        }
        if (supports(modules, game, GameAccess.Feature.ARMOR, "Armor Status")) {
            modules.register(new ArmorStatusModule(game));
        }
        if (supports(modules, game, GameAccess.Feature.POTIONS, "Potion Effects")) {
            modules.register(new PotionEffectsModule(game));
        }
        if (supports(modules, game, GameAccess.Feature.PING, "Ping")) {
            modules.register(new PingModule(game));
        }
        if (supports(modules, game, GameAccess.Feature.SERVER_ADDRESS, "Server Address")) {
            modules.register(new ServerAddressModule(game));
        }
        ItemCounterModule.register(modules, game);
        ItemTrackerModule.register(modules, game);
        modules.register(new RadioModule(game));
        modules.register(new StopwatchModule(game));
        // PlaytimeModule receives null playtime access when there is no game.
        modules.register(new PlaytimeModule(game, game == null ? null : game.playtimeAccess()));
        PotionCounterModule.register(modules, game);
        DayCounterModule.register(modules, game);
        PackDisplayModule.register(modules, game);
        WailaModule.register(modules, game);
        LocatorBarModule.register(modules, game);
        HorseStatsModule.register(modules, game);

        HypixelBedwarsModule.register(modules, game);
        HypixelStatsModule.register(modules, game);
        MomentumModule.register(modules, game);
        QuickplayModule.register(modules, game);
        ViewAnglesModule.register(modules, game);
    }

    /**
     * The names must equal the modules' own names exactly, because the manager looks up rejection
     * reasons by exact key when the manifest asks with catalog names. For example, without PING
     * support, "Ping" gets "Missing game feature PING".
     */
    private static boolean supports(ModuleManager modules, GameAccess game,
                                    GameAccess.Feature feature, String... names) {
        if (game == null || game.supports(feature)) {
            return true;
        }
        // Record why each dependent module is unavailable so the manifest can report it.
        for (String name : names) {
            modules.reject(name, "Missing game feature " + feature);
        }
        return false;
    }
}
