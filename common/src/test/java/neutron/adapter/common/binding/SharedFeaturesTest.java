/*
 * The shared features, as the 1.21.11 and 26.x backends bind them, over a made game (MadeGame)
 * holding the minimap's members but not the crosshair target's, asked with every hook active: each
 * port ModernModules asks for that they hold is handed out under the type it asks with, the
 * locator bar's suppress forces the game's locator presence through its hook, and the crosshair
 * target that could not bind is reported by name while the others still bind.
 */
package neutron.adapter.common.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import neutron.adapter.common.events.HookSpec;
import neutron.adapter.common.events.NativeLocator;
import neutron.adapter.symbols.MadeGame;
import neutron.spi.GameAccess;
import neutron.spi.HookInstaller;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.port.CrosshairTargetAccess;
import neutron.spi.port.DamageTiltAccess;
import neutron.spi.port.LocatorBarAccess;
import neutron.spi.port.MinimapTerrainSurface;
import neutron.spi.port.ReticleAccess;
import neutron.spi.port.ScreenshotAccess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SharedFeaturesTest {
    @TempDir Path resources;

    @Test
    void eachPortModernModulesAsksForIsHandedOutUnderThatType() throws Exception {
        MadeGame made = new MadeGame(resources, "1.21.11", MadeGame.MINIMAP);
        Host host = made.host();
        NameResolver names = made.names();
        GameAccess game = (GameAccess) Proxy.newProxyInstance(GameAccess.class.getClassLoader(),
                new Class<?>[] {GameAccess.class}, (proxy, method, args) -> null);
        List<HookSpec> table = new ArrayList<>();
        SharedFeatures features = new SharedFeatures(host, names, new MemberBindings(host, names), game, made.instance(),
                () -> null, () -> null, null, work -> work.call(), (graphics, partial, action) -> { }, () -> null,
                null, null, false, null, table);
        HookInstaller active = (HookInstaller) Proxy.newProxyInstance(HookInstaller.class.getClassLoader(),
                new Class<?>[] {HookInstaller.class}, (proxy, method, args) -> true);
        for (Class<?> type : List.of(MinimapTerrainSurface.class, LocatorBarAccess.class, ReticleAccess.class,
                DamageTiltAccess.class, ScreenshotAccess.class))
            assertTrue(features.feature(type, active).isPresent(), type.getSimpleName());
        HookSpec presence = table.stream().filter(spec -> spec.id().equals(NativeLocator.EVENT)).findFirst().orElseThrow();
        Object[] present = {false};
        features.feature(LocatorBarAccess.class, active).orElseThrow().suppress(true);
        presence.observer().accept(null, present);
        assertEquals(true, present[0]);
        assertTrue(features.feature(CrosshairTargetAccess.class, active).isEmpty());
        assertTrue(made.log.contains("WAILA unavailable"), made.log.toString());
    }
}
