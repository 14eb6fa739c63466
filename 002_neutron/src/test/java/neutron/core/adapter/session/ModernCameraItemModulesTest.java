package neutron.core.adapter.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import neutron.core.module.Module;
import neutron.core.module.ModuleManager;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.InGameUi;
import neutron.spi.ClientThread;
import neutron.spi.GameAccess;
import neutron.spi.HookInstaller;
import neutron.spi.InputBackend;
import neutron.spi.RenderBackend;
import neutron.spi.ScreenFactory;
import neutron.spi.VersionAdapter;
import neutron.spi.port.DamageTiltAccess;
import neutron.spi.port.G2mHitColor;
import neutron.spi.port.MobSizeAccess;
import neutron.spi.port.ParticleChangerAccess;
import neutron.spi.port.PotionFoilAccess;
import neutron.spi.port.RenderDetailsAccess;
import neutron.spi.port.ScreenOverlayAccess;
import org.junit.jupiter.api.Test;

/** The camera, item, effect and world-detail modules as the modern session registers them, over recording ports. */
class ModernCameraItemModulesTest {
    /** Each port call as "method[args]", in order. */
    private final List<String> calls = new ArrayList<>();
    /** The last arguments of each port method, by name. */
    private final Map<String, Object[]> received = new HashMap<>();
    private final Map<Class<?>, Object> ports = new HashMap<>();

    private void serve(Class<?>... types) {
        for (Class<?> type : types) ports.put(type, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    calls.add(method.getName() + (args == null ? "[]" : java.util.Arrays.asList(args)));
                    received.put(method.getName(), args);
                    return answer(method.getName(), method.getReturnType());
                }));
    }

    /** What a port or stand-in answers: the values the tests set, else a blank of the return type. */
    private final Map<String, Object> answers = new HashMap<>();

    private Object answer(String method, Class<?> type) {
        if (answers.containsKey(method)) return answers.get(method);
        if (method.equals("prepareClose")) return CompletableFuture.completedFuture(null);
        if (type == Optional.class) return Optional.empty();
        return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : type == float.class ? (Object) 0f : type == double.class ? (Object) 0d : null;
    }

    private <T> T stub(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> answer(method.getName(), method.getReturnType())));
    }

    private ModuleManager session() {
        ModuleManager[] built = new ModuleManager[1];
        new ModernSession(new VersionAdapter() {
            @Override public GameAccess game() { return stub(GameAccess.class); }
            @Override public ClientThread clientThread() { return stub(ClientThread.class); }
            @Override public InputBackend input() { return stub(InputBackend.class); }
            @Override public ScreenFactory screens() { return stub(ScreenFactory.class); }
            @Override public RenderBackend render() { return stub(RenderBackend.class); }
            @Override public HookInstaller hooks() { return stub(HookInstaller.class); }
            @Override public <T> Optional<T> feature(Class<T> type) { return Optional.ofNullable(type.cast(ports.get(type))); }
            @Override public CompletableFuture<?> prepareClose() { return CompletableFuture.completedFuture(null); }
            @Override public void close() { }
        }, game -> {
            built[0] = new ModuleManager(game);
            ModernModules.register(built[0], game);
            return stub(InGameUi.class);
        });
        return built[0];
    }

    /** Enables the module and returns the port calls that made. */
    private List<String> on(ModuleManager modules, String name) {
        calls.clear();
        modules.get(name).setEnabled(true);
        return List.copyOf(calls);
    }

    private List<String> off(ModuleManager modules, String name) {
        calls.clear();
        modules.get(name).setEnabled(false);
        return List.copyOf(calls);
    }

    @Test
    void effectModulesHandTheirSettingsToTheirPortsAndWithdrawThem() {
        serve(DamageTiltAccess.class, MobSizeAccess.class, ParticleChangerAccess.class, G2mHitColor.class,
                PotionFoilAccess.class, ScreenOverlayAccess.class);
        ModuleManager modules = session();

        assertEquals(List.of("suppressDamageTilt[true]"), on(modules, "No Hurt Cam"));
        assertEquals(List.of("suppressDamageTilt[false]"), off(modules, "No Hurt Cam"));

        on(modules, "Mob Size");
        calls.clear();
        ((NumberSetting) modules.get("Mob Size").getSetting("Hostile")).set(1.5);
        assertEquals(List.of("scales[1.0, 1.0, 1.5, 1.0, 1.0]"), calls);
        assertEquals(List.of("scales[1.0, 1.0, 1.0, 1.0, 1.0]"), off(modules, "Mob Size"));

        assertEquals(List.of("configure[1.0, 1.0, false, 16777215, false, true, true, false, false, false, true, true]"),
                on(modules, "Particle Changer"));
        assertEquals(List.of("clear[]"), off(modules, "Particle Changer"));

        assertEquals(List.of("setTint[1308557312, true]"), on(modules, "Hit Color"));
        assertEquals(List.of("setTint[1291845887, false]"), on(modules, "Damage Tint"));
        assertEquals(List.of("clearTint[]"), off(modules, "Hit Color"));

        on(modules, "Shiny Pots");
        ((BoolSetting) modules.get("Shiny Pots").getSetting("Splash Potions")).set(false);
        PotionFoilAccess.Policy foil = (PotionFoilAccess.Policy) received.get("policy")[0];
        assertEquals(List.of(true, false), List.of(foil.foil(false), foil.foil(true)));
        assertEquals(List.of("policy[null]"), off(modules, "Shiny Pots"));

        assertEquals(List.of("fire[1.0, 1.0]", "hide[true, false, false]", "hidePowderSnow[false]"), on(modules, "Overlay Mod"));
        assertEquals(List.of("fire[1.0, 1.0]", "hide[false, false, false]", "hidePowderSnow[false]"), off(modules, "Overlay Mod"));

        assertNull(modules.get("Render Details"), "not served here");
    }

    @Test
    void renderDetailsAndPerformanceShareTheirPortEachKeepingTheOthersEntries() {
        serve(RenderDetailsAccess.class);
        ModuleManager modules = session();
        ((ModeSetting) modules.get("Render Details").getSetting("Clouds")).set("Fancy");
        ((ModeSetting) modules.get("Render Details").getSetting("View Bobbing")).set("Off");
        on(modules, "Render Details");
        on(modules, "Render Performance");
        assertEquals(List.of(2, -1, -1, 0, 0), List.of(received.get("details")));
        off(modules, "Render Details");
        assertEquals(List.of(-1, -1, -1, 0, -1), List.of(received.get("details")));
    }
}
