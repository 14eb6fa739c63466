/*
 * Applies GameTransformer's world pass patches to made stand-ins for the 1.8.9 entity renderer,
 * living renderer, cape layer, biped model and selection outline, then runs them: each site calls
 * its Bridge entry with the game's arguments, and a cape the world pass hides or an outline it drew
 * is not drawn by the game. The core is loaded
 * apart, beside a name table the test writes, since the game's table does not ship.
 */
package neutron.core.hook;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldHookTest {
    public static final List<String> drawn = new ArrayList<>();

    public static class Renderer {
        public static void section(String name) { drawn.add(name); }
        public static void renderItem(float partialTicks) { drawn.add("item"); }
        public void renderWorldPass(int pass, float partialTicks, long nanos) { section("sky"); section("hand"); }
        public void renderHand(float partialTicks, int offset) { renderItem(partialTicks); }
        public void setupFog(int start, float partialTicks) { if (start < 0) return; drawn.add("fog"); }
    }

    public static class Living {
        public void renderLayers(Object entity, float a, float b, float partialTicks, float c, float d, float e,
                                 float scale) { drawn.add("layers"); }
    }

    public static class Cape {
        public void doRenderLayer(Object player, float a, float b, float c, float d, float e, float f, float g) {
            drawn.add("cape " + player);
        }
    }

    public static class Biped {
        public void setRotationAngles(float a, float b, float c, float d, float e, float f, Object entity) {
            drawn.add("angles");
        }
    }

    public static class Global {
        public void drawSelectionBox(Player player, Hit hit, int execute, float partialTicks) { drawn.add("outline"); }
    }

    public static class Player {}

    public static class Hit {}

    @TempDir Path table;

    @Test
    void theWorldPassSitesCallTheBridge() throws Exception {
        Map<String, Class<?>> made = Map.of("ENTITY_RENDERER", Renderer.class, "RENDERER_LIVING_ENTITY", Living.class,
                "LAYER_CAPE", Cape.class, "MODEL_BIPED", Biped.class, "RENDER_GLOBAL", Global.class,
                "ENTITY_PLAYER", Player.class, "MOVING_OBJECT_POSITION", Hit.class);
        Map<String, String> members = Map.of("RENDER_WORLD_PASS", "renderWorldPass", "RENDER_HAND", "renderHand",
                "RENDER_ITEM_IN_FIRST_PERSON", "renderItem", "SETUP_FOG", "setupFog", "RENDER_LAYERS", "renderLayers",
                "DO_RENDER_LAYER", "doRenderLayer", "SET_ROTATION_ANGLES", "setRotationAngles",
                "DRAW_SELECTION_BOX", "drawSelectionBox");
        ClassLoader core = new URLClassLoader(new URL[] {table.toUri().toURL(), source(GameTransformer.class),
                source(neutron.shaded.asm.ClassReader.class), source(org.lwjgl.opengl.Display.class)},
                ClassLoader.getPlatformClassLoader());
        // Every key gets a name, the made classes and their methods their own.
        StringBuilder lines = new StringBuilder();
        for (Object key : core.loadClass("neutron.core.mapping.Mappings$GameClass").getEnumConstants()) {
            String name = made.containsKey(key.toString()) ? made.get(key.toString()).getName().replace('.', '/')
                    : "unused/" + key;
            lines.append("class\t").append(key).append('\t').append(name).append('\t').append(name).append('\t')
                    .append(name).append('\n');
        }
        for (Object key : core.loadClass("neutron.core.mapping.Mappings$Member").getEnumConstants()) {
            String name = members.getOrDefault(key.toString(), "unused" + key);
            lines.append("member\t").append(key).append("\t-\t-\t").append(name).append('\n');
        }
        Files.createDirectories(table.resolve("neutron/mappings"));
        Files.writeString(table.resolve("neutron/mappings/1.8.9.tsv"), lines);

        Class<?> mappings = core.loadClass("neutron.core.mapping.Mappings");
        Game game = new Game(core);
        game.transformer = core.loadClass("neutron.core.hook.GameTransformer").getConstructor(mappings,
                ClassLoader.class).newInstance(mappings.getEnumConstants()[2], game);
        List<String> calls = new ArrayList<>();
        Class<?> pass = core.loadClass("neutron.bridge.Bridge$WorldPass");
        core.loadClass("neutron.bridge.Bridge").getMethod("bindWorld", pass).invoke(null,
                Proxy.newProxyInstance(core, new Class<?>[] {pass}, (proxy, method, args) -> {
                    calls.add(method.getName() + " " + List.of(args).subList(args.length - 1, args.length));
                    if (method.getName().equals("selection")) return (Float) args[0] > 0.5f;
                    return method.getName().equals("hideCape") ? "hidden".equals(args[0]) : null;
                }));

        Object renderer = game.make(Renderer.class);
        game.run(renderer, "renderWorldPass", 0, 0.25f, 5L);
        game.run(renderer, "renderHand", 0.5f, 0);
        game.run(renderer, "setupFog", 1, 0.75f);
        game.run(game.make(Living.class), "renderLayers", "steve", 1f, 2f, 0.125f, 3f, 4f, 5f, 6f);
        Object cape = game.make(Cape.class);
        game.run(cape, "doRenderLayer", "hidden", 0f, 0f, 0f, 0f, 0f, 0f, 0f);
        game.run(cape, "doRenderLayer", "shown", 0f, 0f, 0f, 0f, 0f, 0f, 0f);
        game.run(game.make(Biped.class), "setRotationAngles", 0f, 0f, 0f, 0f, 0f, 0f, "alex");
        Object global = game.make(Global.class);
        game.run(global, "drawSelectionBox", null, null, 0, 0.25f);
        game.run(global, "drawSelectionBox", null, null, 0, 1f);

        assertEquals(List.of("world [0.25]", "hand [0.5]", "fog [0.75]", "layers [0.125]", "hideCape [hidden]",
                "hideCape [shown]", "pose [alex]", "selection [0.25]", "selection [1.0]"), calls);
        Field drawnByGame = game.loadClass(WorldHookTest.class.getName()).getField("drawn");
        drawnByGame.setAccessible(true);
        assertEquals(List.of("sky", "hand", "item", "fog", "layers", "cape shown", "angles", "outline"),
                drawnByGame.get(null));
    }

    private static URL source(Class<?> type) {
        return type.getProtectionDomain().getCodeSource().getLocation();
    }

    /** The game's loader: defines the test's classes, as the transformer patches them. */
    private static final class Game extends ClassLoader {
        Object transformer;

        Game(ClassLoader core) {
            super(core);
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.startsWith(WorldHookTest.class.getName())) return super.loadClass(name, resolve);
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded != null) return loaded;
                String file = name.replace('.', '/');
                try (InputStream in = WorldHookTest.class.getClassLoader().getResourceAsStream(file + ".class")) {
                    byte[] bytes = in.readAllBytes();
                    byte[] patched = (byte[]) transformer.getClass().getMethod("transform", ClassLoader.class,
                            String.class, Class.class, ProtectionDomain.class, byte[].class)
                            .invoke(transformer, this, file, null, null, bytes);
                    if (patched != null) bytes = patched;
                    return defineClass(name, bytes, 0, bytes.length);
                } catch (IOException | ReflectiveOperationException failure) {
                    throw new ClassNotFoundException(name, failure);
                }
            }
        }

        Object make(Class<?> type) throws Exception {
            return loadClass(type.getName()).getConstructor().newInstance();
        }

        void run(Object target, String name, Object... args) throws Exception {
            for (Method method : target.getClass().getMethods()) {
                if (method.getName().equals(name)) method.invoke(target, args);
            }
        }
    }
}
