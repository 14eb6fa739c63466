/*
 * Opens the 26.2 adapter through Mc262Factory over a made game: one class, made here with the
 * relocated ASM, holds every member that the name table this test writes maps the game's symbols
 * onto (game-members.txt lists what the game, renderer, hooks and session need). The backends
 * create the crosshair target (ModernWaila) and the adapter's feature hands it out once its
 * members are in the table; without them it is reported by name and the adapter still opens. On
 * 26.3 the adapter also hands out SDL's relative mouse scaling hint (SdlRawInput), here on made
 * SDL classes whose driver is x11.
 */
package neutron.adapter.mc262.hooks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import neutron.adapter.mc262.Mc262Factory;
import neutron.adapter.symbols.TableNameResolver;
import neutron.shaded.asm.ClassWriter;
import neutron.shaded.asm.MethodVisitor;
import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;
import neutron.spi.Host;
import neutron.spi.VersionAdapter;
import neutron.spi.port.CrosshairTargetAccess;
import neutron.spi.port.RawInputScalingAccess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Mc262BackendsTest implements Opcodes {
    private static final String GAME = "made/Game", G = "L" + GAME + ";", HINTS = "org/lwjgl/sdl/SDLHints";
    /** 26.3's members beyond those of 26.2 in game-members.txt. */
    private static final String LATE = """
            net/minecraft/client/gui/GuiGraphicsExtractor#blit(Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;Lnet/minecraft/resources/Identifier;IIFFIIIIIII)V
            static com/mojang/renderpearl/api/textures/FilterMode#LINEAR
            com/mojang/blaze3d/systems/SamplerCache#getClampToEdge(Lcom/mojang/renderpearl/api/textures/FilterMode;)Lcom/mojang/renderpearl/api/textures/GpuSampler;
            net/minecraft/client/Minecraft#textInputManager()Lcom/mojang/blaze3d/platform/TextInputManager;
            com/mojang/blaze3d/platform/TextInputManager#startTextInput(Ljava/lang/Object;)V
            com/mojang/blaze3d/platform/TextInputManager#stopTextInput(Ljava/lang/Object;)V
            com/mojang/blaze3d/platform/TextInputManager#setTextInputArea(IIII)V
            net/minecraft/client/input/KeyEvent#keycode()I
            net/minecraft/client/gui/screens/Screen#isInputCaptured()Z
            """;
    /** ModernWaila's members. */
    private static final String WAILA = """
            net/minecraft/client/Minecraft#hitResult
            net/minecraft/world/phys/HitResult#getType()Lnet/minecraft/world/phys/HitResult$Type;
            static net/minecraft/world/phys/HitResult$Type#BLOCK
            static net/minecraft/world/phys/HitResult$Type#ENTITY
            net/minecraft/world/phys/BlockHitResult#getBlockPos()Lnet/minecraft/core/BlockPos;
            net/minecraft/world/level/Level#getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;
            net/minecraft/world/level/block/state/BlockBehaviour$BlockStateBase#isAir()Z
            net/minecraft/world/level/block/state/BlockBehaviour$BlockStateBase#getBlock()Lnet/minecraft/world/level/block/Block;
            net/minecraft/world/level/block/Block#getName()Lnet/minecraft/network/chat/MutableComponent;
            net/minecraft/world/phys/EntityHitResult#getEntity()Lnet/minecraft/world/entity/Entity;
            net/minecraft/world/entity/Entity#isInvisibleTo(Lnet/minecraft/world/entity/player/Player;)Z
            net/minecraft/world/entity/Entity#getDisplayName()Lnet/minecraft/network/chat/Component;
            net/minecraft/network/chat/Component#getString()Ljava/lang/String;
            """;

    @TempDir Path resources;
    private final List<String> log = new ArrayList<>();
    private String release = "26.2";
    private Class<?> hints;

    @Test
    void theCrosshairTargetIsHandedOutOnceItsMembersBind() throws Exception {
        VersionAdapter adapter = open(WAILA);
        CrosshairTargetAccess target = adapter.feature(CrosshairTargetAccess.class).orElseThrow();
        assertNull(target.target(), "no world, no target");
        assertTrue(log.stream().noneMatch(line -> line.startsWith("WAILA")), log.toString());
        assertTrue(adapter.feature(RawInputScalingAccess.class).isEmpty(), "SDL's hint only on 26.3");
    }

    @Test
    void on26_3SdlsMouseScalingIsHandedOutAndPutBack() throws Exception {
        release = "26.3";
        RawInputScalingAccess scaling = open(LATE).feature(RawInputScalingAccess.class).orElseThrow();
        scaling.enable(true);
        assertEquals("1", hints.getField("value").get(null));
        scaling.restore();
        assertNull(hints.getField("value").get(null));
    }

    @Test
    void aCrosshairTargetThatCannotBindIsReportedByNameAndTheAdapterStillOpens() throws Exception {
        VersionAdapter adapter = open("");
        assertTrue(adapter.feature(CrosshairTargetAccess.class).isEmpty());
        assertTrue(log.contains("WAILA unavailable"), log.toString());
    }

    /** Writes the table for the game's members and extra, makes the game and opens the adapter. */
    private VersionAdapter open(String extra) throws Exception {
        List<String> symbols = new ArrayList<>();
        try (InputStream members = getClass().getResourceAsStream("game-members.txt")) {
            symbols.addAll(new String(members.readAllBytes(), StandardCharsets.UTF_8).lines().toList());
        }
        symbols.addAll(extra.lines().toList());
        StringBuilder table = new StringBuilder();
        Set<String> statics = new HashSet<>();
        for (String line : symbols) {
            String symbol = line.replace("static ", "");
            if (line.startsWith("static ")) statics.add(symbol);
            table.append(symbol).append('\t').append(GAME);
            if (symbol.contains("#")) table.append('\t').append(name(symbol)).append('\t').append(erase(symbol));
            table.append('\n');
        }
        Path file = resources.resolve("neutron/symbols/" + release + "/official.tsv");
        Files.createDirectories(file.getParent());
        Files.writeString(file, table);
        Loader game = new Loader(getClass().getClassLoader());
        game.define(stack());
        game.define(video());
        hints = game.define(hints());
        Class<?> client = game.define(game(symbols, statics));
        return new Mc262Factory().open(host(client), TableNameResolver.load(
                new URLClassLoader(new URL[] {resources.toUri().toURL()}, null), release, "official"));
    }

    private static String name(String symbol) {
        return symbol.replaceAll(".*#|\\(.*", "");
    }

    /** Game types become the made class, joml types Object but for the GUI's pose stack. */
    private static String erase(String symbol) {
        return symbol.contains("(") ? symbol.substring(symbol.indexOf('(')).replaceAll("L(net|com)/[^;]+;", G)
                .replaceAll("Lorg/joml/(?!Matrix3x2fStack)[^;]+;", "Ljava/lang/Object;") : G;
    }

    private Host host(Class<?> client) {
        return new Host() {
            @Override public String releaseId() { return release; }
            @Override public String loader() { return "vanilla"; }
            @Override public String namespace() { return "official"; }
            @Override public Class<?> clientClass() { return client; }
            @Override public Instrumentation instrumentation() { return null; }
            @Override public Class<?> defineGameClass(String name, byte[] bytes) { throw new UnsupportedOperationException(); }
            @Override public File configDir() { return resources.toFile(); }
            @Override public void log(String message, Throwable error) { log.add(message); }
        };
    }

    /**
     * The game: an Executor running work inline whose getInstance gives its one instance, whose
     * client-thread check says yes, whose methods give that instance where they return a game
     * object, and whose fields hold it, but for the player, level, screen and hit.
     */
    private static byte[] game(List<String> symbols, Set<String> statics) {
        ClassWriter out = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        out.visit(V17, ACC_PUBLIC, GAME, null, "java/lang/Object", new String[] {"java/util/concurrent/Executor"});
        out.visitField(ACC_PUBLIC | ACC_STATIC, "made$instance", G, null, null);
        method(out, ACC_PUBLIC, "execute", "(Ljava/lang/Runnable;)V", code -> {
            code.visitVarInsn(ALOAD, 1);
            code.visitMethodInsn(INVOKEINTERFACE, "java/lang/Runnable", "run", "()V", true);
            code.visitInsn(RETURN);
        });
        Set<String> made = new HashSet<>(), own = new HashSet<>(), shared = new HashSet<>();
        for (String line : symbols) {
            String symbol = line.replace("static ", ""), name = name(symbol), descriptor = erase(symbol);
            if (!symbol.contains("#") || !made.add(name + descriptor)) continue;
            boolean isStatic = statics.contains(symbol);
            if (!symbol.contains("(")) {
                out.visitField(ACC_PUBLIC | (isStatic ? ACC_STATIC : 0), name, descriptor, null, null);
                if (isStatic) shared.add(name);
                else if (!List.of("player", "level", "screen", "hitResult").contains(name)) own.add(name);
            } else if (!name.equals("<init>")) {
                Type result = Type.getReturnType(descriptor);
                method(out, ACC_PUBLIC | (isStatic ? ACC_STATIC : 0), name, descriptor, code -> {
                    if (result.getSort() == Type.VOID) {
                        code.visitInsn(RETURN);
                    } else if (result.getSort() == Type.OBJECT || result.getSort() == Type.ARRAY) {
                        if (descriptor.endsWith(")" + G) || descriptor.endsWith(")Ljava/lang/Object;")) instance(code);
                        else code.visitInsn(ACONST_NULL);
                        code.visitInsn(ARETURN);
                    } else {
                        code.visitInsn(switch (result.getSort()) {
                            case Type.LONG -> LCONST_0;
                            case Type.FLOAT -> FCONST_0;
                            case Type.DOUBLE -> DCONST_0;
                            default -> name.equals("isSameThread") ? ICONST_1 : ICONST_0;
                        });
                        code.visitInsn(result.getOpcode(IRETURN));
                    }
                });
            } else {
                constructor(out, descriptor, code -> { });
            }
        }
        constructor(out, "()V", code -> own.forEach(name -> {
            code.visitVarInsn(ALOAD, 0);
            code.visitVarInsn(ALOAD, 0);
            code.visitFieldInsn(PUTFIELD, GAME, name, G);
        }));
        method(out, ACC_STATIC, "<clinit>", "()V", code -> {
            code.visitTypeInsn(NEW, GAME);
            code.visitInsn(DUP);
            code.visitMethodInsn(INVOKESPECIAL, GAME, "<init>", "()V", false);
            code.visitFieldInsn(PUTSTATIC, GAME, "made$instance", G);
            shared.forEach(name -> {
                instance(code);
                code.visitFieldInsn(PUTSTATIC, GAME, name, G);
            });
            code.visitInsn(RETURN);
        });
        return out.toByteArray();
    }

    /** The GUI's joml pose stack, with the members the extractor's drawing reads off it. */
    private static byte[] stack() {
        String stack = "org/joml/Matrix3x2fStack";
        ClassWriter out = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        out.visit(V17, ACC_PUBLIC, stack, null, "java/lang/Object", null);
        constructor(out, "()V", code -> { });
        for (String call : List.of("pushMatrix()", "popMatrix()", "identity()", "set(FFFFFF)")) {
            method(out, ACC_PUBLIC, call.substring(0, call.indexOf('(')), call.substring(call.indexOf('(')) + "L" + stack + ";",
                    code -> {
                        code.visitVarInsn(ALOAD, 0);
                        code.visitInsn(ARETURN);
                    });
        }
        for (String element : List.of("m00", "m10", "m20", "m01", "m11", "m21")) {
            method(out, ACC_PUBLIC, element, "()F", code -> {
                code.visitInsn(FCONST_0);
                code.visitInsn(FRETURN);
            });
        }
        return out.toByteArray();
    }

    /** SDL's video subsystem, on the x11 driver. */
    private static byte[] video() {
        ClassWriter out = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        out.visit(V17, ACC_PUBLIC, "org/lwjgl/sdl/SDLVideo", null, "java/lang/Object", null);
        method(out, ACC_PUBLIC | ACC_STATIC, "SDL_GetCurrentVideoDriver", "()Ljava/lang/String;", code -> {
            code.visitLdcInsn("x11");
            code.visitInsn(ARETURN);
        });
        return out.toByteArray();
    }

    /** SDL's hints, holding the one hint's value in value: null while it is unset. */
    private static byte[] hints() {
        String text = "Ljava/lang/String;", chars = "Ljava/lang/CharSequence;";
        ClassWriter out = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        out.visit(V17, ACC_PUBLIC, HINTS, null, "java/lang/Object", null);
        out.visitField(ACC_PUBLIC | ACC_STATIC | ACC_FINAL, "SDL_HINT_MOUSE_RELATIVE_SYSTEM_SCALE", text, null,
                "SDL_MOUSE_RELATIVE_SYSTEM_SCALE");
        out.visitField(ACC_PUBLIC | ACC_STATIC, "value", text, null, null);
        method(out, ACC_PUBLIC | ACC_STATIC, "SDL_GetHint", "(" + chars + ")" + text, code -> {
            code.visitFieldInsn(GETSTATIC, HINTS, "value", text);
            code.visitInsn(ARETURN);
        });
        method(out, ACC_PUBLIC | ACC_STATIC, "SDL_SetHint", "(" + chars + chars + ")Z", code -> {
            code.visitVarInsn(ALOAD, 1);
            code.visitMethodInsn(INVOKEINTERFACE, "java/lang/CharSequence", "toString", "()" + text, true);
            code.visitFieldInsn(PUTSTATIC, HINTS, "value", text);
            code.visitInsn(ICONST_1);
            code.visitInsn(IRETURN);
        });
        method(out, ACC_PUBLIC | ACC_STATIC, "SDL_ResetHint", "(" + chars + ")Z", code -> {
            code.visitInsn(ACONST_NULL);
            code.visitFieldInsn(PUTSTATIC, HINTS, "value", text);
            code.visitInsn(ICONST_1);
            code.visitInsn(IRETURN);
        });
        return out.toByteArray();
    }

    private static void instance(MethodVisitor code) {
        code.visitFieldInsn(GETSTATIC, GAME, "made$instance", G);
    }

    private static void constructor(ClassWriter out, String descriptor, Consumer<MethodVisitor> body) {
        method(out, ACC_PUBLIC, "<init>", descriptor, code -> {
            code.visitVarInsn(ALOAD, 0);
            code.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
            body.accept(code);
            code.visitInsn(RETURN);
        });
    }

    private static void method(ClassWriter out, int access, String name, String descriptor, Consumer<MethodVisitor> body) {
        MethodVisitor code = out.visitMethod(access, name, descriptor, null, null);
        code.visitCode();
        body.accept(code);
        code.visitMaxs(0, 0);
    }

    private static final class Loader extends ClassLoader {
        Loader(ClassLoader parent) { super(parent); }

        Class<?> define(byte[] code) { return defineClass(null, code, 0, code.length); }
    }
}
