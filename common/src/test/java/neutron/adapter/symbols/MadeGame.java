/*
 * A made game for the adapters' tests: one class, made here with the relocated ASM, holds every
 * member that the name table written beside it maps the game's symbols onto. It is an Executor
 * running work inline whose getInstance gives its one instance, whose client-thread check says yes,
 * whose methods give that instance where they return a game object, and whose fields hold it, but
 * for the player, level, screen and hit. Beside it stand the parts of JOML and LWJGL 3 the
 * renderers take from the game's loader. host and names open a release's factory over it; log holds
 * what the adapter reported by name.
 */
package neutron.adapter.symbols;

import java.io.File;
import java.io.IOException;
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

import neutron.shaded.asm.ClassWriter;
import neutron.shaded.asm.MethodVisitor;
import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;
import neutron.spi.Host;
import neutron.spi.NameResolver;

public final class MadeGame implements Opcodes {
    private static final String GAME = "made/Game", G = "L" + GAME + ";";
    /** ModernMinimapSurface's members, with the clock of the releases before 26.1 and of those from it. */
    public static final String MINIMAP = """
            net/minecraft/client/Minecraft#level
            net/minecraft/client/multiplayer/ClientLevel#getChunkSource()Lnet/minecraft/client/multiplayer/ClientChunkCache;
            net/minecraft/world/level/chunk/ChunkSource#getChunkNow(II)Lnet/minecraft/world/level/chunk/LevelChunk;
            static net/minecraft/world/level/levelgen/Heightmap$Types#WORLD_SURFACE
            net/minecraft/world/level/chunk/ChunkAccess#hasPrimedHeightmap(Lnet/minecraft/world/level/levelgen/Heightmap$Types;)Z
            net/minecraft/world/level/chunk/ChunkAccess#getHeight(Lnet/minecraft/world/level/levelgen/Heightmap$Types;II)I
            net/minecraft/core/BlockPos#<init>(III)V
            net/minecraft/world/level/chunk/LevelChunk#getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;
            net/minecraft/world/level/block/state/BlockBehaviour$BlockStateBase#getMapColor(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/material/MapColor;
            static net/minecraft/world/level/material/MapColor#NONE
            static net/minecraft/world/level/material/MapColor#GRASS
            static net/minecraft/world/level/material/MapColor#WATER
            net/minecraft/world/level/material/MapColor#col
            net/minecraft/world/level/chunk/ChunkAccess#getNoiseBiome(III)Lnet/minecraft/core/Holder;
            net/minecraft/core/Holder#value()Ljava/lang/Object;
            net/minecraft/world/level/biome/Biome#getGrassColor(DD)I
            net/minecraft/world/level/Level#getDayTime()J
            net/minecraft/world/level/Level#getDefaultClockTime()J
            """;

    public final List<String> log = new ArrayList<>();
    private final Path resources;
    private final String release;
    private final Loader loader = new Loader(MadeGame.class.getClassLoader());
    private final Class<?> client;

    /** Writes the table of symbols (one a line, "static " before a static member) for release and makes the game. */
    public MadeGame(Path resources, String release, String symbols) throws IOException {
        this.resources = resources;
        this.release = release;
        List<String> lines = symbols.lines().filter(line -> !line.isBlank()).toList();
        StringBuilder table = new StringBuilder();
        Set<String> statics = new HashSet<>();
        for (String line : lines) {
            String symbol = line.replace("static ", "");
            if (line.startsWith("static ")) statics.add(symbol);
            table.append(symbol).append('\t').append(GAME);
            if (symbol.contains("#")) table.append('\t').append(name(symbol)).append('\t').append(erase(symbol));
            table.append('\n');
        }
        Path file = resources.resolve("neutron/symbols/" + release + "/official.tsv");
        Files.createDirectories(file.getParent());
        Files.writeString(file, table);
        loader.define(stack());
        loader.define(matrix());
        loader.define(gl());
        client = loader.define(game(lines, statics));
    }

    /** The game members a test's release needs, from game-members.txt beside the test. */
    public static String members(Class<?> test) throws IOException {
        try (InputStream members = test.getResourceAsStream("game-members.txt")) {
            return new String(members.readAllBytes(), StandardCharsets.UTF_8) + "\n";
        }
    }

    /** Defines another made class beside the game. */
    public Class<?> define(byte[] code) {
        return loader.define(code);
    }

    /** The game's one instance. */
    public Object instance() throws ReflectiveOperationException {
        return client.getField("made$instance").get(null);
    }

    public NameResolver names() throws IOException {
        return TableNameResolver.load(new URLClassLoader(new URL[] {resources.toUri().toURL()}, null), release, "official");
    }

    public Host host() {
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

    private static String name(String symbol) {
        return symbol.replaceAll(".*#|\\(.*", "");
    }

    /** Game types become the made class, joml types Object but for the GUI's pose stack. */
    private static String erase(String symbol) {
        return symbol.contains("(") ? symbol.substring(symbol.indexOf('(')).replaceAll("L(net|com)/[^;]+;", G)
                .replaceAll("Lorg/joml/(?!Matrix3x2fStack)[^;]+;", "Ljava/lang/Object;") : G;
    }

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

    /**
     * The GUI's joml pose stack, with the members the renderers read off it: get and set on 1.21.11,
     * the matrix calls and elements on 26.x.
     */
    private static byte[] stack() {
        String stack = "org/joml/Matrix3x2fStack";
        ClassWriter out = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        out.visit(V17, ACC_PUBLIC, stack, null, "java/lang/Object", null);
        constructor(out, "()V", code -> { });
        for (String call : List.of("get([F)[F", "set([F)L" + stack + ";", "pushMatrix()L" + stack + ";",
                "popMatrix()L" + stack + ";", "identity()L" + stack + ";", "set(FFFFFF)L" + stack + ";")) {
            method(out, ACC_PUBLIC, call.substring(0, call.indexOf('(')), call.substring(call.indexOf('(')), code -> {
                code.visitVarInsn(ALOAD, call.startsWith("get") ? 1 : 0);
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

    /** JOML's Matrix4f: made, set from floats and read into them. */
    private static byte[] matrix() {
        String matrix = "org/joml/Matrix4f";
        ClassWriter out = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        out.visit(V17, ACC_PUBLIC, matrix, null, "java/lang/Object", null);
        constructor(out, "()V", code -> { });
        for (String call : List.of("get([F)[F", "set([F)L" + matrix + ";")) {
            method(out, ACC_PUBLIC, call.substring(0, 3), call.substring(3), code -> {
                code.visitVarInsn(ALOAD, call.startsWith("get") ? 1 : 0);
                code.visitInsn(ARETURN);
            });
        }
        return out.toByteArray();
    }

    /** LWJGL 3's GL11 as far as the renderers read the scissor state: never enabled. */
    private static byte[] gl() {
        ClassWriter out = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        out.visit(V17, ACC_PUBLIC, "org/lwjgl/opengl/GL11", null, "java/lang/Object", null);
        method(out, ACC_PUBLIC | ACC_STATIC, "glIsEnabled", "(I)Z", code -> {
            code.visitInsn(ICONST_0);
            code.visitInsn(IRETURN);
        });
        method(out, ACC_PUBLIC | ACC_STATIC, "glGetIntegerv", "(I[I)V", code -> code.visitInsn(RETURN));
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

    public static void method(ClassWriter out, int access, String name, String descriptor, Consumer<MethodVisitor> body) {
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
