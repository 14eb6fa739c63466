/*
 * Registers, on the modern releases, the modules that the session's adapter serves beyond
 * ModuleRegistry's set: each is built over the session's GameAccess and reaches the game through
 * the port that GameAccess.feature hands out; where the port is not served, the module's name is
 * rejected with the reason, as ModuleRegistry does, so the manifest lists it unavailable.
 */
package neutron.core.adapter.session;

import java.nio.file.Path;

import neutron.core.game.GameAccess;
import neutron.core.module.ModuleManager;
import neutron.core.module.mods.fog.FogModule;
import neutron.core.module.mods.markers.MarkersModule;
import neutron.core.module.mods.teamview.TeamViewModule;
import neutron.core.module.mods.tntcountdown.TntCountdownModule;
import neutron.core.module.mods.waypoints.WaypointStore;
import neutron.core.module.mods.waypoints.WaypointsModule;
import neutron.spi.port.FogControl;
import neutron.spi.port.PlaytimeAccess;
import neutron.spi.port.TeamViewAccess;
import neutron.spi.port.TntLabelAccess;
import neutron.spi.port.WaypointAccess;
import neutron.spi.port.WorldMarkers;

public final class ModernModules {
    private ModernModules() {}

    public static void register(ModuleManager modules, GameAccess game) {
        registerWorld(modules, game);
    }

    /**
     * TNT Countdown and Fog feed their own ports. Markers, Waypoints (stored in the game
     * directory) and Team View record their labels in the adapter's one WorldMarkers layer, whose
     * draw callback runs each of them and which each of them refreshes on its tick.
     */
    private static void registerWorld(ModuleManager modules, GameAccess game) {
        if (serves(modules, game, TntLabelAccess.class, "TNT Countdown"))
            modules.register(new TntCountdownModule(game));
        if (serves(modules, game, FogControl.class, "Fog")) modules.register(new FogModule(game));
        if (!serves(modules, game, WorldMarkers.class, "Markers", "Waypoints", "Team View")) return;
        WorldMarkers labels = game.feature(WorldMarkers.class).get();
        MarkersModule markers = new MarkersModule(game);
        modules.register(markers);
        WaypointsModule waypoints = null;
        if (serves(modules, game, WaypointAccess.class, "Waypoints")
                && serves(modules, game, PlaytimeAccess.class, "Waypoints")) {
            Path directory = game.feature(PlaytimeAccess.class).get().gameDirectory();
            waypoints = new WaypointsModule(game, WaypointStore.inGameDirectory(directory.toFile()));
            modules.register(waypoints);
        }
        TeamViewModule team = null;
        if (serves(modules, game, TeamViewAccess.class, "Team View")) {
            team = new TeamViewModule(game);
            modules.register(team);
        }
        WaypointsModule shown = waypoints;
        TeamViewModule mates = team;
        labels.onDraw(() -> {
            markers.labels(labels);
            if (shown != null) shown.labels(labels);
            if (mates != null) mates.labels(labels);
        });
    }

    /** Rejects the names where the port is missing; true where the game serves it. */
    static boolean serves(ModuleManager modules, GameAccess game, Class<?> port, String... names) {
        if (game.feature(port).isPresent()) return true;
        for (String name : names) modules.reject(name, "Not served on this release: " + port.getSimpleName());
        return false;
    }
}
