package neutron.core.adapter.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import neutron.core.module.Module;
import neutron.core.module.ModuleManager;
import neutron.core.module.ModuleRegistry;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.InGameUi;
import neutron.core.ui.theme.Theme;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.port.CameraZoomAccess;
import neutron.spi.port.DamageTiltAccess;
import neutron.spi.port.FoilColorAccess;
import neutron.spi.port.FoilTintAccess;
import neutron.spi.port.G2mGlint;
import neutron.spi.port.ItemRenderAccess;
import neutron.spi.port.LegacyHandAccess;
import neutron.spi.port.OwnedGammaAccess;
import neutron.spi.port.ReticleAccess;
import neutron.spi.port.ScopedGammaAccess;
import neutron.spi.port.FrontViewAccess;
import neutron.spi.port.G2mHitColor;
import neutron.spi.port.MobSizeAccess;
import neutron.spi.port.OrbitCameraAccess;
import neutron.spi.port.ParticleChangerAccess;
import neutron.spi.port.PotionFoilAccess;
import neutron.spi.port.RenderDetailsAccess;
import neutron.spi.port.ScreenOverlayAccess;
import neutron.spi.port.SkinLayers;
import neutron.spi.port.WorldFovAccess;
import org.junit.jupiter.api.Test;

/** The camera, item, effect and world-detail modules as the modern session registers them, over recording ports. */
class ModernCameraItemModulesTest {
    /** Each port call as "method[args]", in order. */
    private final List<String> calls = new ArrayList<>();
    /** The last arguments of each port method, by name. */
    private final Map<String, Object[]> received = new HashMap<>();
    private final PortSession game = new PortSession();
    private final Map<Class<?>, Object> ports = game.ports;

    private void serve(Class<?>... types) {
        for (Class<?> type : types) ports.put(type, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    calls.add(method.getName() + (args == null ? "[]" : java.util.Arrays.asList(args)));
                    received.put(method.getName(), args);
                    return answer(method.getName(), method.getReturnType());
                }));
    }

    /** What a port or stand-in answers: the values the tests set, else a blank of the return type. */
    private final Map<String, Object> answers = game.answers;

    private Object answer(String method, Class<?> type) {
        if (answers.containsKey(method)) return answers.get(method);
        if (type == Optional.class) return Optional.empty();
        return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : type == float.class ? (Object) 0f : type == double.class ? (Object) 0d : null;
    }

    private ModuleManager session() {
        ModuleManager[] built = new ModuleManager[1];
        new ModernSession(game.adapter, access -> {
            built[0] = ModuleRegistry.create(access, new Theme());
            ModernModules.register(built[0], access);
            return game.part(InGameUi.class);
        });
        return built[0];
    }

    /** Enables the module, runs one tick and returns the port calls that made. */
    private List<String> on(ModuleManager modules, String name) {
        calls.clear();
        modules.get(name).setEnabled(true);
        modules.get(name).onTick();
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

        ((BoolSetting) modules.get("Particle Changer").getSetting("Hide Smoke")).set(true);
        assertEquals(List.of("configure[1.0, 1.0, false, 16777215, false, false, false, false, true, false, false, false]"),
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
    void cameraModulesFollowTheirKeysThroughTheZoomFovAndLookPorts() {
        serve(CameraZoomAccess.class, WorldFovAccess.class, OrbitCameraAccess.class, FrontViewAccess.class);
        Object session = new Object();
        answers.putAll(Map.of("inputContext", "player", "availableSession", session, "focusedSession", session,
                "playerYaw", 10f, "playerPitch", 5f, "down", true));
        ModuleManager modules = session();

        Module zoom = modules.get("Zoom");
        ((BoolSetting) zoom.getSetting("Smooth")).set(false);
        zoom.setEnabled(true);
        CameraZoomAccess.Policy policy = (CameraZoomAccess.Policy) received.get("setPolicy")[0];
        zoom.onTick();
        assertTrue(policy.consumeVertical(1));
        assertEquals(14.0, policy.worldDegrees(70, 1, 1), 1e-9);
        assertEquals(0.1, policy.sensitivity(0.5), 1e-9);
        answers.put("down", false);
        zoom.onTick();
        assertFalse(policy.consumeVertical(1));
        assertEquals(70.0, policy.worldDegrees(70, 2, 2));
        zoom.setEnabled(false);
        assertNull(received.get("setPolicy")[0]);

        Module fov = modules.get("FOV");
        ((BoolSetting) fov.getSetting("Sprinting")).set(false);
        fov.setEnabled(true);
        WorldFovAccess.Policy sampled = (WorldFovAccess.Policy) received.get("setPolicy")[0];
        sampled.sample("player", 1, 1, 1.3, 1, 0.3, 0, 0, false, 0);
        assertEquals(70.0, sampled.degrees("player", 80, 70, 1), 1e-6);
        sampled.sample("player", 1, 1, 1, 1, 0, 0, 0, true, 20);
        assertEquals(70 * (1 + (1.1 * 0.85 - 1) / 2), sampled.degrees("player", 80, 70, 1), 1e-4);

        answers.put("down", true);
        on(modules, "Freelook");
        assertEquals("setOrbit[10.0, 5.0, false]", calls.get(calls.size() - 2));
        calls.clear();
        assertTrue(((OrbitCameraAccess.TurnHandler) received.get("setTurnHandler")[0]).turn(5, 100));
        assertEquals(List.of("setOrbit[15.0, 90.0, false]"), calls);
        answers.put("down", false);
        assertEquals(List.of("setTurnHandler[null]", "clearOrbit[]"), on(modules, "Freelook"));

        ((KeybindSetting) modules.get("Snaplook").getSetting("Key")).set(33);
        answers.put("down", true);
        assertEquals(List.of("front[true]"), on(modules, "Snaplook"));
        assertEquals(List.of("front[false]"), off(modules, "Snaplook"));
    }

    @Test
    void itemGlintGammaAndCrosshairModulesDriveTheirPorts() {
        serve(ItemRenderAccess.Sprite.class, ItemRenderAccess.Held.class, ItemRenderAccess.Physics.class, G2mGlint.class,
                FoilTintAccess.class, FoilColorAccess.class, LegacyHandAccess.class, OwnedGammaAccess.class,
                ScopedGammaAccess.class, ReticleAccess.class);
        ModuleManager modules = session();

        assertEquals(List.of("setWidth[0.5]"), on(modules, "2D Items"));
        assertEquals(List.of("setWidth[0.0]"), off(modules, "2D Items"));
        on(modules, "Item Physics");
        ItemRenderAccess.Pitch pitch = (ItemRenderAccess.Pitch) received.get("setPitch")[0];
        assertEquals(List.of(90f, 200f), List.of(pitch.degrees(true, 20), pitch.degrees(false, 20)));
        ((NumberSetting) modules.get("Item Customizer").getSetting("Y")).set(-0.5);
        on(modules, "Item Customizer");
        ItemRenderAccess.HeldTransform held = (ItemRenderAccess.HeldTransform) received.get("setTransform")[0];
        serve(ItemRenderAccess.Pose.class);
        ItemRenderAccess.Pose pose = (ItemRenderAccess.Pose) ports.get(ItemRenderAccess.Pose.class);
        calls.clear();
        held.offset(pose, false);
        held.model(pose, true);
        held.model(pose, false);
        assertEquals(List.of("translate[0.0, -0.5, 0.0]", "scale[1.0]"), calls);

        ((ModeSetting) modules.get("Glint Colorizer").getSetting("Blend")).set("Multiply");
        on(modules, "Glint Colorizer");
        G2mGlint.Style style = (G2mGlint.Style) received.get("setStyle")[0];
        assertEquals(0x7F402080, style.color(false, 0x7F808080, 0));
        assertEquals(null, received.get("setFoilTint")[0]);
        assertEquals(0x8040FF, ((FoilColorAccess.Color) received.get("setFoilColor")[0]).rgb(true, 0));
        assertEquals(List.of("setStyle[null]", "setFoilTint[null]", "setFoilColor[null]"), off(modules, "Glint Colorizer"));

        assertEquals(List.of("configure[true, true, true, true, true, true]", "tick[]"), on(modules, "Old Animations"));

        answers.put("maxRenderGamma", 100d);
        serve(OwnedGammaAccess.Scope.class);
        answers.put("overrideGamma", ports.get(OwnedGammaAccess.Scope.class));
        assertEquals(List.of("maxRenderGamma[]", "overrideGamma[10.0]"), on(modules, "Fullbright"));
        calls.clear();
        ((NumberSetting) modules.get("Fullbright").getSetting("Brightness")).set(16.0);
        assertEquals(List.of("maxRenderGamma[]", "update[16.0]"), calls);
        assertEquals(List.of("run[]"), off(modules, "Fullbright"));
        assertEquals(List.of("setGamma[1.0]"), on(modules, "Light Overlay"));
        assertEquals(List.of("restoreGamma[]"), off(modules, "Light Overlay"));

        on(modules, "Custom Crosshair");
        serve(Canvas.class);
        calls.clear();
        ReticleAccess.Renderer crosshair = (ReticleAccess.Renderer) received.get("setRenderer")[0];
        assertFalse(crosshair.draw((Canvas) ports.get(Canvas.class), frame(), true, false));
        assertTrue(crosshair.draw((Canvas) ports.get(Canvas.class), frame(), false, false));
        assertEquals(List.of("rect[99.5, 44.0, 1.0, 4.0, -1]", "rect[99.5, 52.0, 1.0, 4.0, -1]",
                "rect[94.0, 49.5, 4.0, 1.0, -1]", "rect[102.0, 49.5, 4.0, 1.0, -1]"), calls);
    }

    private static Frame frame() {
        return new Frame() {
            @Override public int pixelWidth() { return 400; }
            @Override public int pixelHeight() { return 200; }
            @Override public int guiWidth() { return 200; }
            @Override public int guiHeight() { return 100; }
        };
    }

    @Test
    void threeDSkinsBuildsRaisedPixelsForThePlayersItAccepts() {
        serve(SkinLayers.class);
        ModuleManager modules = session();
        on(modules, "3D Skins");
        SkinLayers.Source source = (SkinLayers.Source) received.get("setSource")[0];
        assertEquals(List.of(true, false, true), List.of(source.accepts(false, false, 15 * 15), source.accepts(false, false, 17 * 17),
                source.accepts(false, true, 1e6)));

        byte[] skin = new byte[64 * 64];
        skin[8 * 64 + 40] = (byte) 0xFF;
        List<Float> corners = new ArrayList<>();
        source.mesh(SkinLayers.Part.HAT, skin, false, false, false, 0).emit((x, y, z, nx, ny, nz, u, v, argb, textured) -> {
            if (nz == -1) corners.addAll(List.of(x, y, z, u, v));
        });
        // The hat's front texel at (40, 8) is the top-left pixel of the face: a cube just before it.
        assertEquals(List.of(-4f, -8f, -5f, 40 / 64f, 8 / 64f), corners.subList(0, 5));
        assertEquals(20, corners.size());
        assertNull(source.mesh(SkinLayers.Part.JACKET, skin, false, false, false, 0));
        assertNull(source.mesh(SkinLayers.Part.JACKET, new byte[64 * 32], false, false, false, 0));
        assertEquals(List.of("setSource[null]"), off(modules, "3D Skins"));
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
