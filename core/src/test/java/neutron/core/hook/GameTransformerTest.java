package neutron.core.hook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import neutron.bridge.Bridge;
import neutron.core.game.GameAccess;
import neutron.core.mapping.Mappings;
import neutron.core.mapping.Mappings.GameClass;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.config.Config;
import neutron.core.ui.NeutronUi;
import neutron.shaded.asm.ClassReader;
import neutron.shaded.asm.ClassWriter;
import neutron.shaded.asm.commons.ClassRemapper;
import neutron.shaded.asm.commons.SimpleRemapper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The game's classes are made from the templates below, renamed to the test table's names
 * (/neutron/mappings/1.8.9.tsv under test resources), patched by GameTransformer and defined in a
 * loader of their own; their patched sites must reach Bridge and what Bridge is bound to.
 */
public class GameTransformerTest {
    public static final List<String> seen = new ArrayList<>();

    public static class Minecraft { public void runTick() {} public void keys() {} }
    public static class Hud { public void renderGameOverlay(float partialTicks) {} }
    public static class KeyBinding { public static void onTick(int code) {} }
    public static class Button {}
    public static class Info {}
    public static class MainMenu {
        public void initGui() {}
        public void actionPerformed(Button button) {}
    }
    public static class GlState { public static void enableDepth() {} public static void depthMask(boolean flag) {} }
    public static class Font {
        public int getStringWidth(String text) { return text.length() * 6; }
        public int drawStringWithShadow(String text, float x, float y, int color) { return drawString(text, (int) x, (int) y, color); }
        public int drawString(String text, int x, int y, int color) { seen.add("draw " + text + " " + x + "," + y); return 0; }
    }
    public static class Tab {
        public String getPlayerName(Info info) { return "Steve"; }
        public int render(Font font, Info info, int x, int y) {
            int width = font.getStringWidth(getPlayerName(info));
            String text = getPlayerName(info);
            font.drawStringWithShadow(text, (float) x, (float) y, -1);
            font.drawStringWithShadow(text, (float) x, (float) y, -1);
            return width;
        }
    }
    public static class Label {
        public void render(Object entity, String text, Font font, int y) {
            GlState.enableDepth();
            GlState.depthMask(true);
            font.drawString(text, -font.getStringWidth(text) / 2, y, -1);
        }
    }

    private static final Map<Class<?>, GameClass> MADE = Map.of(Minecraft.class, GameClass.MINECRAFT,
            Hud.class, GameClass.HUD, KeyBinding.class, GameClass.KEY_BINDING, Button.class, GameClass.BUTTON,
            Info.class, GameClass.PLAYER_INFO, MainMenu.class, GameClass.MAIN_MENU,
            GlState.class, GameClass.GL_STATE_MANAGER, Font.class, GameClass.FONT_RENDERER,
            Tab.class, GameClass.PLAYER_TAB_OVERLAY);

    /** Defines the made classes on first load, else asks its parent. */
    private static final class Game extends ClassLoader {
        final Map<String, byte[]> made = new HashMap<>();

        Game() {
            super(GameTransformerTest.class.getClassLoader());
        }

        @Override protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            Class<?> type = findLoadedClass(name);
            if (type != null) return type;
            byte[] bytes = made.remove(name);
            return bytes == null ? super.loadClass(name, resolve) : defineClass(name, bytes, 0, bytes.length);
        }
    }

    private final Game game = new Game();
    private final GameTransformer transformer = new GameTransformer(Mappings.MCP, game);
    private final List<Integer> keys = new ArrayList<>();
    private int ticks;

    @AfterEach
    void unbind() {
        Bridge.bind(null, null, null);
        Bridge.bindGame(null, null);
        seen.clear();
    }

    /** Renames every template to its table name, patches each through the transformer and keeps it. */
    private void make() throws Exception {
        Map<String, String> names = new HashMap<>();
        MADE.forEach((template, name) -> names.put(internal(template), name.internalName(Mappings.MCP)));
        List<Class<?>> templates = new ArrayList<>(MADE.keySet());
        templates.add(Label.class);
        for (Class<?> template : templates) {
            String name = names.getOrDefault(internal(template), internal(template));
            ClassWriter renamed = new ClassWriter(0);
            try (InputStream in = template.getResourceAsStream("/" + internal(template) + ".class")) {
                new ClassReader(in).accept(new ClassRemapper(renamed, new SimpleRemapper(names)), 0);
            }
            byte[] patched = transformer.transform(game, name, null, null, renamed.toByteArray());
            game.made.put(name.replace('/', '.'), patched == null ? renamed.toByteArray() : patched);
        }
    }

    private static String internal(Class<?> type) {
        return type.getName().replace('.', '/');
    }

    private Class<?> type(Class<?> template) throws ClassNotFoundException {
        GameClass name = MADE.get(template);
        return game.loadClass(name == null ? template.getName() : name.internalName(Mappings.MCP).replace('/', '.'));
    }

    private Object made(Class<?> template) throws Exception {
        return type(template).getConstructor().newInstance();
    }

    /** The UI over a game that answers nothing, with one enabled module that records ticks and keys. */
    private NeutronUi ui(Path dir) {
        GameAccess nothing = (GameAccess) Proxy.newProxyInstance(GameAccess.class.getClassLoader(),
                new Class<?>[] {GameAccess.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) return false;
                    if (type == int.class) return 0;
                    if (type == float.class) return 0f;
                    if (type == double.class) return 0d;
                    if (type == long.class) return 0L;
                    return type == Optional.class ? Optional.empty() : null;
                });
        return new NeutronUi(nothing, new Config(dir.resolve("config.json")), modules ->
                modules.register(new Module(nothing, "Recorder", "Records ticks and keys", Category.HUD, true) {
                    @Override public void onTick() { ticks++; }
                    @Override public void onKeyPressed(int keyCode) { keys.add(keyCode); }
                }));
    }

    @Test
    void tickKeyMouseAndHudReachTheUiAndItsModules(@TempDir Path dir) throws Exception {
        make();
        NeutronUi ui = ui(dir);
        Bridge.bind(ui, null, null);
        Object minecraft = made(Minecraft.class);
        minecraft.getClass().getMethod("runTick").invoke(minecraft);
        assertEquals(1, ticks);

        Field current = Class.forName("org.lwjgl.input.Keyboard").getDeclaredField("current_event");
        current.setAccessible(true);
        Object event = current.get(null);
        for (String field : new String[] {"key", "state"}) {
            Field f = event.getClass().getDeclaredField(field);
            f.setAccessible(true);
            if (field.equals("key")) f.setInt(event, 30); else f.setBoolean(event, true);
        }
        try {
            minecraft.getClass().getMethod("keys").invoke(minecraft);
        } finally {
            Field state = event.getClass().getDeclaredField("state");
            state.setAccessible(true);
            state.setBoolean(event, false);
        }
        // Mouse buttons reach the modules through the key bindings' press; keyboard codes there do not.
        type(KeyBinding.class).getMethod("onTick", int.class).invoke(null, -100);
        type(KeyBinding.class).getMethod("onTick", int.class).invoke(null, 31);
        assertEquals(List.of(30, -100), keys);

        // The HUD pass reaches Bridge.renderHud, which asks LWJGL's display for its size: no display here.
        Object hud = made(Hud.class);
        InvocationTargetException failed = assertThrows(InvocationTargetException.class,
                () -> hud.getClass().getMethod("renderGameOverlay", float.class).invoke(hud, 1f));
        assertTrue(Arrays.stream(failed.getCause().getStackTrace())
                .anyMatch(frame -> frame.getMethodName().equals("renderHud")), failed.getCause().toString());
        ui.dispose();
    }

    @Test
    void tabRowsLabelsAndTitleScreenReachTheirTargets() throws Exception {
        make();
        Bridge.bindGame(new Bridge.NameTags() {
            @Override public int tabWidth(String name, int width, Object info) {
                seen.add("width " + name + " " + width);
                return width + 10;
            }

            @Override public int tabDraw(int x, int y, Object info, String text) {
                seen.add("tab " + text + " " + x + "," + y);
                return x + 10;
            }

            @Override public void label(int x, int y, Object entity, String text) {
                seen.add("label " + entity + " " + text + " " + x + "," + y);
            }
        }, new Bridge.TitleButton() {
            @Override public void update() { seen.add("title"); }
            @Override public void pressed(Object button) { seen.add("pressed " + (button != null)); }
        });
        // A title screen laid out before the binding gets its button at once.
        assertEquals(List.of("title"), seen);
        seen.clear();
        Object font = made(Font.class), info = made(Info.class), tab = made(Tab.class);
        Object width = tab.getClass().getMethod("render", type(Font.class), type(Info.class), int.class, int.class)
                .invoke(tab, font, info, 5, 7);
        // The row is measured 10 wider and its text drawn 10 further right.
        assertEquals(40, width);
        Object label = made(Label.class);
        label.getClass().getMethod("render", Object.class, String.class, type(Font.class), int.class)
                .invoke(label, "entity", "Alex", font, 3);
        Object menu = made(MainMenu.class);
        menu.getClass().getMethod("initGui").invoke(menu);
        menu.getClass().getMethod("actionPerformed", type(Button.class)).invoke(menu, made(Button.class));
        assertEquals(List.of("width Steve 30", "tab Steve 5,7", "draw Steve 15,7", "tab Steve 5,7", "draw Steve 15,7",
                "label entity Alex -12,3", "draw Alex -12,3", "title", "pressed true"), seen);
        for (GameTransformer.Hook hook : new GameTransformer.Hook[] {GameTransformer.Hook.BADGE_TAB_WIDTH,
                GameTransformer.Hook.BADGE_TAB_DRAW, GameTransformer.Hook.BADGE_LABEL, GameTransformer.Hook.TITLE_INIT,
                GameTransformer.Hook.TITLE_ACTION, GameTransformer.Hook.MOUSE, GameTransformer.Hook.TICK}) {
            assertTrue(transformer.has(hook), hook.name());
        }
    }
}
