package neutron.core.adapter.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import neutron.core.cosmetics.CosmeticsModule;
import neutron.core.cosmetics.Slot;
import neutron.core.ui.NeutronUi;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.InputBackend;
import neutron.spi.RenderBackend;
import neutron.spi.ScreenFactory;
import neutron.spi.ScreenKind;
import neutron.spi.port.PlayerWearables;
import neutron.spi.port.WardrobePreview;
import neutron.spi.state.PotionState;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The real UI over a made adapter whose render backend records what the canvas is asked to draw. */
class ModernSessionUiTest {
    @TempDir Path home;
    private String realHome;
    private final List<String> drawn = new ArrayList<>();
    private final Map<String, Runnable> controls = new HashMap<>();
    private final Set<Integer> asked = new HashSet<>();
    private boolean menuOpen;
    private boolean controlsUnavailable;
    private final PortSession game = new PortSession();

    /** The canvas pose as {dx, dy, scale}, and where each text landed in framebuffer pixels. */
    private final Deque<float[]> poses = new ArrayDeque<>(List.of(new float[] {0, 0, 1}));
    private final Map<String, float[]> placed = new HashMap<>();

    private final Canvas canvas = (Canvas) Proxy.newProxyInstance(Canvas.class.getClassLoader(), new Class<?>[] {Canvas.class},
            (proxy, method, args) -> {
                if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
                float[] pose = poses.peek();
                if (method.getName().equals("pushTransform")) poses.push(new float[] {pose[0] + pose[2] * (float) args[0],
                        pose[1] + pose[2] * (float) args[1], pose[2] * (float) args[2]});
                if (method.getName().equals("popTransform")) poses.pop();
                if (method.getName().startsWith("text") && !method.getName().equals("textWidth"))
                    placed.put((String) args[2], new float[] {pose[0] + pose[2] * (float) args[3], pose[1] + pose[2] * (float) args[4]});
                if (method.getName().equals("centeredTextY"))
                    placed.put("centered:" + args[2], new float[] {pose[0] + pose[2] * (float) args[3], pose[1] + pose[2] * (float) args[4]});
                if (method.getName().equals("textWidth")) return 6f * ((String) args[2]).length();
                if (method.getName().equals("lineHeight")) return 18f;
                drawn.add(method.getName() + (method.getName().contains("ext") || method.getName().contains("Number")
                        ? ":" + args[2] : ""));
                return null;
            });

    private final RenderBackend render = new RenderBackend() {
        @Override public Canvas begin(Frame frame) { drawn.add("begin"); return canvas; }
        @Override public void end(Canvas ended) { drawn.add("end"); }
        @Override public void textFamily(String family) {}
        @Override public void invalidateResources() { drawn.add("invalidate"); }
        @Override public void close() {}
    };

    private final InputBackend input = new InputBackend() {
        @Override public boolean down(int binding) { asked.add(binding); return false; }
        @Override public String displayName(int binding) { return "Game key " + binding; }
        @Override public AutoCloseable register(String label, int defaultBinding, IntSupplier configured,
                                                IntConsumer changed, Runnable pressed) {
            if (controlsUnavailable) throw new UnsupportedOperationException("Vanilla Controls unavailable");
            controls.put(label, pressed);
            return () -> controls.remove(label);
        }
    };

    private final ScreenFactory screens = new ScreenFactory() {
        @Override public boolean supports(ScreenKind kind) { return true; }
        @Override public void open(ScreenKind kind) { menuOpen = true; }
        @Override public boolean isCurrent(ScreenKind kind) { return menuOpen; }
        @Override public void closeIfCurrent(ScreenKind kind) { menuOpen = false; }
    };

    private final Frame frame = new Frame() {
        @Override public int pixelWidth() { return 1920; }
        @Override public int pixelHeight() { return 1080; }
        @Override public int guiWidth() { return 960; }
        @Override public int guiHeight() { return 540; }
    };

    private ModernSession session;
    private NeutronUi ui;

    @BeforeEach
    void start() {
        realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        game.parts.putAll(Map.of(RenderBackend.class, render, InputBackend.class, input, ScreenFactory.class, screens));
        game.answers.put("isInWorld", true); // the player is in a world and has one effect
        game.answers.put("potions", List.of(new PotionState("minecraft:slow_falling", "Slow Falling", 1, 600)));
        open();
    }

    private void open() {
        game.open(home);
        session = game.session;
        ui = game.ui;
    }

    @AfterEach
    void stop() throws Exception {
        session.close();
        System.setProperty("user.home", realHome);
    }

    @Test
    void hudAndMenuFramesDrawOnTheLentCanvasAndTheRegisteredMenuKeyOpensTheMenuWhichTakesClicks() {
        ui.toggleModule("FPS");
        ui.toggleModule("Potion Effects");
        ui.toggleModule("Keystrokes");
        session.hud(frame);
        assertEquals("begin", drawn.get(0));
        assertTrue(drawn.contains("text:W"), drawn.toString());
        assertTrue(drawn.stream().anyMatch(call -> call.contains("Slow Falling")), drawn.toString());
        assertTrue(asked.containsAll(List.of(17, 57, -100, -99)), asked.toString()); // W, space and the mouse buttons
        assertEquals("end", drawn.get(drawn.size() - 1));

        controls.get("Open Neutron Menu").run();
        session.tick();
        assertTrue(menuOpen);
        drawn.clear();
        session.screen(ScreenKind.CLICK_GUI, frame, 0, 0);
        assertEquals("begin", drawn.get(0));
        assertTrue(drawn.contains("centeredTextY:Available mods"), drawn.toString());
        assertEquals("end", drawn.get(drawn.size() - 1));

        float[] card = placed.get("FPS"); // a click on the card, where the canvas drew it, toggles the module
        session.pointer(card[0] + 5, card[1] + 5, 0, true);
        session.pointer(card[0] + 5, card[1] + 5, 0, false);
        assertFalse(ui.getModuleManager().get("FPS").isEnabled());
    }

    @Test
    void withoutControlsEntriesTheMenuKeyItselfOpensTheMenu() throws Exception {
        session.close();
        controlsUnavailable = true;
        open();
        session.key(54, true, false);
        assertTrue(menuOpen);
    }

    @Test
    void typedTextAndModifiersReachTheMenusSearchField() {
        session.openClickGui();
        session.screen(ScreenKind.CLICK_GUI, frame, 0, 0);
        "ab".chars().forEach(session::text);
        session.screenKey(30, true, false, 2); // Ctrl+A selects the query
        session.text('c');
        drawn.clear();
        session.screen(ScreenKind.CLICK_GUI, frame, 0, 0);
        assertTrue(drawn.contains("centeredTextY:c"), drawn.toString());
        assertTrue(session.caret() != null);
    }

    /** The wardrobe page, opened from the menu's Cosmetics link, hands the port the outfit's cape to draw. */
    @Test
    void theWardrobePageDrawsItsPreviewThroughTheAdaptersPort() throws Exception {
        List<WardrobePreview.Model> shown = new ArrayList<>();
        game.ports.put(PlayerWearables.class, game.part(PlayerWearables.class));
        game.ports.put(WardrobePreview.class, Proxy.newProxyInstance(WardrobePreview.class.getClassLoader(),
                new Class<?>[] {WardrobePreview.class}, (proxy, method, args) -> {
                    if (method.getName().equals("outfit")) for (Object model : (List<?>) args[1]) shown.add((WardrobePreview.Model) model);
                    return method.getReturnType() == boolean.class ? false : null;
                }));
        session.close();
        open();
        ((CosmeticsModule) ui.getModuleManager().get("Cosmetics")).equip(Slot.CAPE, "ember");
        session.openClickGui();
        session.screen(ScreenKind.CLICK_GUI, frame, 0, 0);
        float[] link = placed.get("centered:Cosmetics");
        session.pointer(link[0] + 2, link[1] + 2, 0, true);
        session.pointer(link[0] + 2, link[1] + 2, 0, false);
        session.screen(ScreenKind.CLICK_GUI, frame, 0, 0);
        WardrobePreview.Model cape = shown.get(0);
        assertEquals(WardrobePreview.Slot.CAPE, cape.slot());
        assertEquals("ember", cape.texture());
        List<Float> us = new ArrayList<>();
        cape.emit((x, y, z, nx, ny, nz, u, v, argb, textured) -> us.add(u));
        assertEquals(24, us.size());
    }
}
