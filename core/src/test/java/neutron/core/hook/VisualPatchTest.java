package neutron.core.hook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import neutron.bridge.Bridge;
import neutron.core.mapping.Mappings;
import neutron.core.module.ModuleManager;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.visual.VisualFeatures;
import neutron.shaded.asm.ClassWriter;
import neutron.shaded.asm.MethodVisitor;
import neutron.shaded.asm.Opcodes;
import org.junit.jupiter.api.Test;

/**
 * The VISUAL patches, and the screenshot and pack list patches loaded with them, applied to classes made here under
 * the names of the test table (test resources).
 */
class VisualPatchTest {
    private static final String VEC = "Lneutron/core/game/Game189$Vec3;";
    private static final String FACES = "(Lgame/Access;Lgame/Model;Lgame/Block;Lneutron/core/game/Game189$BlockPos;Lgame/Facing;)Ljava/util/List;";

    /** Defines the made classes, each passed through the transformer first. */
    private static final class GameLoader extends ClassLoader {
        final Map<String, byte[]> classes = new HashMap<>();
        GameTransformer transformer;

        GameLoader() {
            super(VisualPatchTest.class.getClassLoader());
        }

        /** The made classes come first: the shared test table names some after other tests' classes. */
        @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                Class<?> made = findLoadedClass(name);
                if (made == null && classes.containsKey(name.replace('.', '/'))) made = findClass(name);
                return made != null ? made : super.loadClass(name, resolve);
            }
        }

        @Override protected Class<?> findClass(String name) throws ClassNotFoundException {
            byte[] bytes = classes.get(name.replace('.', '/'));
            if (bytes == null) throw new ClassNotFoundException(name);
            byte[] patched = transformer.transform(this, name.replace('.', '/'), null, null, bytes);
            byte[] code = patched == null ? bytes : patched;
            return defineClass(name, code, 0, code.length);
        }

        void make(String name, Consumer<ClassWriter> members) {
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, name, null, "java/lang/Object", null);
            MethodVisitor init = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
            init.visitVarInsn(Opcodes.ALOAD, 0);
            init.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
            init.visitInsn(Opcodes.RETURN);
            init.visitMaxs(0, 0);
            members.accept(writer);
            writer.visitEnd();
            classes.put(name, writer.toByteArray());
        }
    }

    private static void method(ClassWriter writer, String name, String descriptor, Consumer<MethodVisitor> body) {
        MethodVisitor m = writer.visitMethod(Opcodes.ACC_PUBLIC, name, descriptor, null, null);
        body.accept(m);
        m.visitMaxs(0, 0);
    }

    private static void newVec(MethodVisitor m) {
        m.visitTypeInsn(Opcodes.NEW, "neutron/core/game/Game189$Vec3");
        m.visitInsn(Opcodes.DUP);
        m.visitMethodInsn(Opcodes.INVOKESPECIAL, "neutron/core/game/Game189$Vec3", "<init>", "()V", false);
        m.visitInsn(Opcodes.ARETURN);
    }

    private static Object call(Class<?> owner, String name, Object... args) throws Exception {
        for (Method m : owner.getMethods()) {
            if (m.getName().equals(name)) return m.invoke(owner.getConstructor().newInstance(), args);
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    void theScreenshotAndPackListHooksAreInBeforeTheGameOpensThem() throws Exception {
        GameLoader game = new GameLoader();
        game.transformer = new GameTransformer(Mappings.MCP, game);
        game.make("game/Shots", w -> {
            method(w, "getTimestampedPNGFileForDirectory", "(Ljava/io/File;)Ljava/io/File;", m -> {
                m.visitVarInsn(Opcodes.ALOAD, 1);
                m.visitInsn(Opcodes.ARETURN);
            });
            method(w, "saveScreenshot", "(Ljava/io/File;Ljava/lang/String;IILgame/Framebuffer;)"
                    + "Lneutron/core/game/Game189$Component;", m -> {
                m.visitInsn(Opcodes.ACONST_NULL);
                m.visitInsn(Opcodes.ARETURN);
            });
        });
        game.make("neutron/core/module/mods/packorganizer/PackOrganizerModuleTest$PackList",
                w -> method(w, "getList", "()Ljava/util/List;", m -> {
                    m.visitInsn(Opcodes.ACONST_NULL);
                    m.visitInsn(Opcodes.ARETURN);
                }));
        game.transformer.loadVisualTargets();
        assertTrue(game.transformer.has(GameTransformer.Hook.PACK_LIST));
        assertTrue(game.transformer.has(GameTransformer.Hook.SCREENSHOT_FILE));
        assertTrue(game.transformer.has(GameTransformer.Hook.SCREENSHOT_SAVED));
    }

    @Test
    void everyVisualPatchPassesTheGameValueThroughBridgeAndTextureAnimationsHoldsSprites() throws Exception {
        GameLoader game = new GameLoader();
        game.transformer = new GameTransformer(Mappings.MCP, game);
        for (String plain : new String[] {"neutron/core/game/Game189$Minecraft", "neutron/core/game/Game189$BlockPos",
                "neutron/core/game/Game189$Vec3", "neutron/core/game/Game189$Entity", "game/Access", "game/Block", "game/Facing",
                "game/Manager"}) {
            game.make(plain, w -> { });
        }
        game.make("game/Model", w -> {
            method(w, "quads", "(Lgame/Facing;)Ljava/util/List;", m -> {
                m.visitLdcInsn("side");
                m.visitMethodInsn(Opcodes.INVOKESTATIC, "java/util/List", "of", "(Ljava/lang/Object;)Ljava/util/List;", true);
                m.visitInsn(Opcodes.ARETURN);
            });
            method(w, "general", "()Ljava/util/List;", m -> {
                m.visitMethodInsn(Opcodes.INVOKESTATIC, "java/util/List", "of", "()Ljava/util/List;", true);
                m.visitInsn(Opcodes.ARETURN);
            });
        });
        Consumer<ClassWriter> light = w -> method(w, "light", "(Lneutron/core/game/Game189$BlockPos;I)I", m -> {
            m.visitVarInsn(Opcodes.ILOAD, 2);
            m.visitInsn(Opcodes.IRETURN);
        });
        game.make("neutron/core/game/Game189$World", w -> {
            light.accept(w);
            method(w, "sky", "(Lneutron/core/game/Game189$Entity;F)" + VEC, VisualPatchTest::newVec);
        });
        game.make("game/Cache", light);
        for (String provider : new String[] {"Provider", "Hell", "End"}) {
            game.make("game/" + provider, w -> method(w, "fog", "(FF)" + VEC, VisualPatchTest::newVec));
        }
        Consumer<ClassWriter> faces = w -> {
            method(w, "smooth", FACES, m -> {
                m.visitVarInsn(Opcodes.ALOAD, 2);
                m.visitVarInsn(Opcodes.ALOAD, 5);
                m.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "game/Model", "quads", "(Lgame/Facing;)Ljava/util/List;", false);
                m.visitInsn(Opcodes.ARETURN);
            });
            method(w, "flat", FACES, m -> {
                m.visitVarInsn(Opcodes.ALOAD, 2);
                m.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "game/Model", "general", "()Ljava/util/List;", false);
                m.visitInsn(Opcodes.ARETURN);
            });
        };
        game.make("game/Renderer", faces);
        game.make("net/minecraftforge/client/model/pipeline/ForgeBlockModelRenderer", faces);
        game.make("game/Atlas", w -> method(w, "load", "(Lgame/Manager;)V", m -> m.visitInsn(Opcodes.RETURN)));
        game.make("game/Settings", w -> method(w, "save", "()V", m -> m.visitInsn(Opcodes.RETURN)));
        game.make("game/Sprite", w -> {
            w.visitField(Opcodes.ACC_PUBLIC, "name", "Ljava/lang/String;", null, null);
            w.visitField(Opcodes.ACC_PUBLIC, "frame", "I", null, null);
            method(w, "icon", "()Ljava/lang/String;", m -> {
                m.visitVarInsn(Opcodes.ALOAD, 0);
                m.visitFieldInsn(Opcodes.GETFIELD, "game/Sprite", "name", "Ljava/lang/String;");
                m.visitInsn(Opcodes.ARETURN);
            });
            method(w, "tick", "()V", m -> {
                m.visitVarInsn(Opcodes.ALOAD, 0);
                m.visitInsn(Opcodes.DUP);
                m.visitFieldInsn(Opcodes.GETFIELD, "game/Sprite", "frame", "I");
                m.visitInsn(Opcodes.ICONST_1);
                m.visitInsn(Opcodes.IADD);
                m.visitFieldInsn(Opcodes.PUTFIELD, "game/Sprite", "frame", "I");
                m.visitInsn(Opcodes.RETURN);
            });
        });

        game.transformer.loadVisualTargets();
        Class<?> forge = game.loadClass("net.minecraftforge.client.model.pipeline.ForgeBlockModelRenderer");
        for (GameTransformer.Hook hook : GameTransformer.Hook.values()) {
            if (hook.name().startsWith("VISUAL_")) assertTrue(game.transformer.has(hook), hook.name());
        }

        ModuleManager modules = new ModuleManager(null);
        VisualFeatures features = new VisualFeatures(null, game.loadClass("neutron.core.game.Game189$Minecraft").getConstructor().newInstance(),
                Mappings.MCP);
        features.register(modules, game.transformer);
        assertEquals(6, modules.getModules().size());
        for (var module : modules.getModules()) module.setEnabled(true);
        ((BoolSetting) modules.get("Texture Animations").getSetting("Water")).set(false);
        Bridge.bindVisuals(features, null);
        try {
            // The features leave what they cannot change as the game had it.
            assertEquals(0xF00070, call(game.loadClass("neutron.core.game.Game189$World"), "light", null, 0xF00070));
            assertEquals(0xF00070, call(game.loadClass("game.Cache"), "light", null, 0xF00070));
            Class<?> vec = game.loadClass("neutron.core.game.Game189$Vec3");
            assertSame(vec, call(game.loadClass("neutron.core.game.Game189$World"), "sky", null, 1f).getClass());
            for (String provider : new String[] {"game.Provider", "game.Hell", "game.End"}) {
                assertSame(vec, call(game.loadClass(provider), "fog", 0f, 1f).getClass());
            }
            Object model = game.loadClass("game.Model").getConstructor().newInstance();
            for (Class<?> renderer : new Class<?>[] {game.loadClass("game.Renderer"), forge}) {
                assertEquals(List.of("side"), call(renderer, "smooth", null, model, null, null, null));
                assertEquals(List.of(), call(renderer, "flat", null, model, null, null, null));
            }
            call(game.loadClass("game.Atlas"), "load", (Object) null);
            call(game.loadClass("game.Settings"), "save");

            Class<?> sprite = game.loadClass("game.Sprite");
            Object water = sprite.getConstructor().newInstance(), lava = sprite.getConstructor().newInstance();
            sprite.getField("name").set(water, "minecraft:blocks/water_still");
            sprite.getField("name").set(lava, "minecraft:blocks/lava_still");
            sprite.getMethod("tick").invoke(water);
            sprite.getMethod("tick").invoke(lava);
            assertEquals(0, sprite.getField("frame").get(water));
            assertEquals(1, sprite.getField("frame").get(lava));
        } finally {
            Bridge.bindVisuals(null, null);
        }
    }
}
