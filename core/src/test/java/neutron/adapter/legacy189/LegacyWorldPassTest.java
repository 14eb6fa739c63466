package neutron.adapter.legacy189;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Optional;

import neutron.bridge.Bridge;
import neutron.core.game.GameAccess;
import neutron.core.game.PlayerState;
import neutron.core.game.RenderAccess;
import neutron.core.module.ModuleManager;
import neutron.core.module.mods.markers.MarkersModule;
import neutron.core.module.mods.teamview.TeamViewModule;
import neutron.core.module.mods.tntcountdown.TntCountdownModule;
import neutron.core.module.settings.KeybindSetting;
import neutron.spi.port.TeamViewAccess;
import neutron.spi.port.WorldMarkers;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The patched 1.8.9 game's world pass calls, through Bridge, reaching the modules LegacyCore binds. */
class LegacyWorldPassTest {
    private final GameAccess game = (GameAccess) Proxy.newProxyInstance(GameAccess.class.getClassLoader(),
            new Class<?>[] {GameAccess.class}, (proxy, method, args) -> switch (method.getName()) {
                case "isInWorld" -> true;
                case "playerState" -> new PlayerState(0, 64, 0, 0, false, null);
                case "feature" -> Optional.empty();
                default -> method.getReturnType() == boolean.class ? false
                        : method.getReturnType() == int.class ? 0 : null;
            });

    /** The game as the pass reads it: the camera at the player's eyes, aiming 5 blocks away. */
    private final LegacyWorldPass.Scene scene = new LegacyWorldPass.Scene() {
        @Override public RenderAccess.Vec origin(float partialTicks) { return new RenderAccess.Vec(0, 65.62, 0); }
        @Override public RenderAccess.Vec player(float partialTicks) { return new RenderAccess.Vec(0, 64, 0); }
        @Override public WorldMarkers.Point aim() { return new WorldMarkers.Point(3, 64, 4); }
        @Override public void tnt(float partialTicks, RenderAccess.Vec origin, RenderAccess.TntCountdown.Fuse visitor) {
            visitor.accept(new RenderAccess.Vec(2, -1, 2), 0.98f, 50);
        }
        @Override public void players(float partialTicks, RenderAccess.Vec origin, TeamViewAccess.Visitor visitor) {
            visitor.player("Alex", true, 5, 3, 1, 4);
        }
        @Override public float[] fog() { return new float[] {9729, 0, 20, 80}; }
        @Override public RenderAccess.Box selection(RenderAccess.Vec origin) { return null; }
    };

    @AfterEach
    void unbind() {
        Bridge.bindWorld(null);
    }

    @Test
    void aPlacedMarkerReachesItsRendererInTheWorldPass() {
        ModuleManager modules = new ModuleManager(game);
        LegacyWorldPass pass = new LegacyWorldPass(scene);
        modules.register(pass.markers = new MarkersModule(game));
        pass.markers.aim(pass::aim);
        modules.get("Markers").setEnabled(true);
        Bridge.bindWorld(pass);
        modules.get("Markers").<KeybindSetting>getSetting("Place Key").set(35);
        Bridge.renderWorld(0.5f);
        modules.onKeyPressed(35);
        // Without the game's GL here, the renderer's first GL call is where the pass is seen to
        // arrive; with no marker placed, nothing was drawn.
        assertDrawnBy("MarkerRenderer");
    }

    @Test
    void litTntAndTeamMatesReachTheirRenderers() {
        ModuleManager modules = new ModuleManager(game);
        LegacyWorldPass pass = new LegacyWorldPass(scene);
        modules.register(pass.tnt = new TntCountdownModule(game));
        modules.register(pass.team = new TeamViewModule(game));
        Bridge.bindWorld(pass);
        modules.get("TNT Countdown").setEnabled(true);
        assertDrawnBy("TntLabelRenderer");
        modules.get("TNT Countdown").setEnabled(false);
        modules.get("Team View").setEnabled(true);
        assertDrawnBy("TeamViewRenderer");
    }

    private static void assertDrawnBy(String renderer) {
        Throwable drawn = assertThrows(Throwable.class, () -> Bridge.renderWorld(0.5f));
        assertTrue(Arrays.stream(drawn.getStackTrace())
                .anyMatch(frame -> frame.getClassName().endsWith("." + renderer)), String.valueOf(drawn));
    }
}
