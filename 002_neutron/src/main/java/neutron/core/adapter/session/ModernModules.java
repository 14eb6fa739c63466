/*
 * Registers, on the modern releases, the modules that the session's adapter serves beyond
 * ModuleRegistry's set: each is built over the session's GameAccess and reaches the game through
 * the port that GameAccess.feature hands out; where the port is not served, the module's name is
 * rejected with the reason, as ModuleRegistry does, so the manifest lists it unavailable.
 */
package neutron.core.adapter.session;

import neutron.core.game.GameAccess;
import neutron.core.module.ModuleManager;
import neutron.core.module.mods.replaymod.ReplayModModule;
import neutron.core.module.mods.replaymod.RewindModule;
import neutron.core.module.mods.replayview.ReplayViewerModule;
import neutron.core.replay.rewind.RewindAccess;
import neutron.core.ui.NeutronUi;
import neutron.spi.port.ReplayCaptureSelection;
import neutron.spi.port.ReplayPlayback;

public final class ModernModules {
    private ModernModules() {}

    public static void register(ModuleManager modules, GameAccess game) {
        registerReplay(modules, game);
    }

    /**
     * The Replay Mod where the adapter taps the connection, Rewind where it serves RewindAccess,
     * and the Replay Viewer where it plays replays back.
     */
    private static void registerReplay(ModuleManager modules, GameAccess game) {
        if (serves(modules, game, ReplayCaptureSelection.class, "Replay Mod"))
            modules.register(new ReplayModModule(game));
        if (serves(modules, game, RewindAccess.class, "Rewind"))
            modules.register(new RewindModule(game, game.feature(RewindAccess.class).get()));
        // The viewer draws with the menu's renderer, which the session's UI has once it is built.
        if (modules.definition("Replay Viewer") == null
                && serves(modules, game, ReplayPlayback.class, "Replay Viewer")) {
            modules.register(new ReplayViewerModule(game,
                    () -> ((NeutronUi) ((ModernSession) game).ui()).menuRenderer()));
        }
    }

    /** Rejects the names where the port is missing; true where the game serves it. */
    static boolean serves(ModuleManager modules, GameAccess game, Class<?> port, String... names) {
        if (game.feature(port).isPresent()) return true;
        for (String name : names) modules.reject(name, "Not served on this release: " + port.getSimpleName());
        return false;
    }
}
