package neutron.core.adapter.session;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.IntUnaryOperator;

import neutron.core.game.GameAccess;
import neutron.core.game.PlayerState;
import neutron.core.game.RenderAccess;
import neutron.core.module.ModuleManager;
import neutron.core.module.mods.waypoints.WaypointStore;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.spi.HookInstaller;
import neutron.spi.port.FogControl;
import neutron.spi.port.PlaytimeAccess;
import neutron.spi.port.TeamViewAccess;
import neutron.spi.port.TntLabelAccess;
import neutron.spi.port.WaypointAccess;
import neutron.spi.port.WorldMarkers;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The world modules on a modern release, built by ModernModules over the ports an adapter hands out. */
class ModernWorldModulesTest {
    @TempDir Path gameDirectory;

    private final Map<Class<?>, Object> ports = new HashMap<>();
    private final List<String> labels = new ArrayList<>();
    private final List<String> tntLabels = new ArrayList<>();
    private BiFunction<Integer, Object[], Object> fogFilter;
    private float pitch;

    /** Records labels only while refresh runs the draw callback, as the adapter's does. */
    private final WorldMarkers markers = new WorldMarkers() {
        private Runnable draw;
        @Override public boolean available(HookInstaller hooks) { return true; }
        @Override public Object world() { return "world"; }
        @Override public boolean focused() { return true; }
        @Override public Point target() { return new Point(3, 64, 4); }
        @Override public void localMessage(String text) { }
        @Override public void ding(float volume) { }
        @Override public void onDraw(Runnable callback) { draw = callback; }
        @Override public void refresh() {
            labels.clear();
            if (draw != null) draw.run();
        }
        @Override public void label(double x, double y, double z, String text, int color, float scale,
                                    boolean shadow, int background) { labels.add(text); }
        @Override public void label(Point hit, String text, int color, float scale, boolean shadow,
                                    int background) { labels.add(text); }
    };

    ModernWorldModulesTest() {
        ports.put(WorldMarkers.class, markers);
        ports.put(TntLabelAccess.class, new TntLabelAccess() {
            @Override public void visible(float partial, Visitor visitor) { visitor.tnt(50, 1, 2, 3); }
            @Override public void label(double x, double y, double z, String prefix, int prefixColor, String value,
                                        int color, boolean shadow, boolean background) { tntLabels.add(prefix + value); }
        });
        ports.put(TeamViewAccess.class, (TeamViewAccess) (partial, visitor) -> {
            visitor.player("Alex", true, 5.2, 0, 66, 0);
            visitor.player("Steve", false, 3, 0, 66, 0);
        });
        ports.put(FogControl.class, (FogControl) (BiFunction<Integer, Object[], Object> filter,
                IntUnaryOperator clouds) -> fogFilter = filter);
        ports.put(WaypointAccess.class, (WaypointAccess) () -> false);
        ports.put(PlaytimeAccess.class, new PlaytimeAccess() {
            @Override public Object connection() { return null; }
            @Override public String peerAddress() { return null; }
            @Override public Path gameDirectory() { return gameDirectory; }
        });
    }

    private final GameAccess game = (GameAccess) Proxy.newProxyInstance(GameAccess.class.getClassLoader(),
            new Class<?>[] {GameAccess.class}, (proxy, method, args) -> switch (method.getName()) {
                case "feature" -> Optional.ofNullable(ports.get((Class<?>) args[0]));
                case "isInWorld", "isSingleplayer" -> true;
                case "playerState" -> new PlayerState(0, 64, 0, 0, false, null);
                case "viewAngles" -> new RenderAccess.ViewAngles() {
                    @Override public Object player() { return "player"; }
                    @Override public float pitch(Object entity) { return pitch; }
                };
                default -> method.getReturnType() == boolean.class ? false
                        : method.getReturnType() == int.class ? 0 : null;
            });

    private ModuleManager modules(String... enabled) {
        ModuleManager modules = new ModuleManager(game);
        ModernModules.register(modules, game);
        for (String name : enabled) modules.get(name).setEnabled(true);
        return modules;
    }

    @Test
    void markersTntTeamViewAndFogFeedTheirPorts() {
        ModuleManager modules = modules("Markers", "TNT Countdown", "Team View", "Fog");
        modules.get("Markers").<KeybindSetting>getSetting("Place Key").set(35);
        modules.get("Fog").<NumberSetting>getSetting("Distance Fog").set(2.0);
        modules.onKeyPressed(35);
        modules.onTick();
        assertEquals(List.of("Marker 1\n5 m", "Alex 5m"), labels);
        assertEquals(List.of("TNT 2.50"), tntLabels);
        // The fog start's code is 2: twice the fog brings start 20 to 10.
        assertEquals(10f, fogFilter.apply(2, new Object[] {20f, null, null}));
        modules.get("Fog").setEnabled(false);
        assertEquals(null, fogFilter);
    }

    @Test
    void anAddedWaypointSurvivesAReload() throws Exception {
        ModuleManager first = modules("Waypoints");
        first.get("Waypoints").<KeybindSetting>getSetting("Add Key").set(30);
        first.onKeyPressed(30);
        drainIo();
        assertEquals(1, WaypointStore.inGameDirectory(gameDirectory.toFile()).load("singleplayer").size());

        ModuleManager reloaded = modules("Waypoints");
        reloaded.onTick();
        drainIo();
        reloaded.onTick();
        assertEquals(List.of("Waypoint 1  0 m"), labels);
    }

    @Test
    void onlyWhenLookingLabelsAWaypointWhileTheViewPointsAtIt() throws Exception {
        ModuleManager modules = modules("Waypoints");
        modules.get("Waypoints").<KeybindSetting>getSetting("Add Key").set(30);
        modules.get("Waypoints").<BoolSetting>getSetting("Only When Looking").set(true);
        modules.onKeyPressed(30);
        drainIo();
        // Looking level, south: the label stands straight above the player.
        modules.onTick();
        assertEquals(List.of(), labels);
        pitch = -90;
        modules.onTick();
        assertEquals(List.of("Waypoint 1  0 m"), labels);
    }

    /** The store's I/O runs in order on one thread, so a later task sees the earlier ones done. */
    private static void drainIo() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        WaypointStore.executeIo(done::countDown);
        done.await(5, TimeUnit.SECONDS);
    }
}
