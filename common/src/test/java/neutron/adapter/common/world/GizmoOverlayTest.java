/*
 * The world overlay after 1.21.4 draws through the gizmo API: its hook runs the callback, opens the
 * level renderer's per-frame gizmo collection, draws the current world's layers into it and closes
 * it again. Every game member lives on one made class, which logs the calls it gets.
 */
package neutron.adapter.common.world;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.events.HookSpec;
import neutron.shaded.asm.ClassWriter;
import neutron.shaded.asm.MethodVisitor;
import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;
import neutron.spi.NameResolver;
import org.junit.jupiter.api.Test;

class GizmoOverlayTest implements Opcodes {
    private static final String GAME = "made/Gizmos", O = "Ljava/lang/Object;";
    /** The game members the gizmo overlay binds, with game types erased to Object. */
    private static final List<String> MEMBERS = List.of(
            "static getInstance()" + O, "collectPerFrameGizmos()" + O, "close()V",
            "<init>(DDD)V", "<init>(DDDDDD)V", "static line(" + O + O + "IF)" + O,
            "static stroke(IF)" + O, "static cuboid(" + O + O + ")" + O, "static forColorAndCentered(I)" + O,
            "static billboardText(Ljava/lang/String;" + O + O + ")" + O,
            "static quad(" + O + O + O + O + O + ")" + O, "static fill(I)" + O);

    @Test
    void theCurrentWorldsLayersAreDrawnInsideTheFramesGizmoCollection() throws Exception {
        Class<?> game = new Loader(getClass().getClassLoader()).define(game());
        List<String> calls = new ArrayList<>();
        game.getField("calls").set(null, calls);
        Object world = new Object();
        ModernWorldOverlay overlay = new ModernWorldOverlay("1.21.11",
                new MemberBindings("1.21.11", game.getClassLoader(), new Names()), () -> world);
        overlay.replace("here", world, List.of(frame -> frame.line(0, 0, 0, 1, 1, 1, -1, 2F)));
        overlay.replace("elsewhere", new Object(), List.of(frame -> frame.billboard("x", 0, 0, 0, -1)));
        HookSpec hook = overlay.hook(() -> calls.add("before"));
        assertEquals("net/minecraft/client/renderer/GameRenderer#renderLevel(Lnet/minecraft/client/DeltaTracker;)V",
                hook.methodSymbol());
        hook.observer().accept(null, new Object[0]);
        assertEquals(List.of("before", "collectPerFrameGizmos", "line", "close"), calls);
    }

    /** Every symbol lives on the made class; the level renderer field holds the client. */
    private static final class Names implements NameResolver {
        @Override public String namespace() { return "made"; }
        @Override public boolean has(String symbol) { return true; }
        @Override public String className(String symbol) { return GAME; }
        @Override public String owner(String symbol) { return GAME; }
        @Override public String memberName(String symbol) { return symbol.replaceAll(".*#|\\(.*", ""); }
        @Override public String descriptor(String symbol) {
            return symbol.contains("(") ? symbol.substring(symbol.indexOf('(')).replaceAll("Lnet/[^;]+;", O) : O;
        }
    }

    private static final class Loader extends ClassLoader {
        Loader(ClassLoader parent) { super(parent); }

        Class<?> define(byte[] code) { return defineClass(null, code, 0, code.length); }
    }

    /** The client, its level renderer and collection at once: every call logs its name and gives the client. */
    private static byte[] game() {
        ClassWriter out = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        out.visit(V17, ACC_PUBLIC, GAME, null, "java/lang/Object", new String[] {"java/lang/AutoCloseable"});
        out.visitField(ACC_PUBLIC | ACC_STATIC, "calls", "Ljava/util/List;", null, null);
        out.visitField(ACC_PUBLIC | ACC_STATIC, "client", O, null, null);
        out.visitField(ACC_PUBLIC, "levelRenderer", O, null, null);
        method(out, ACC_STATIC, "<clinit>", "()V", code -> {
            code.visitTypeInsn(NEW, GAME);
            code.visitInsn(DUP);
            code.visitMethodInsn(INVOKESPECIAL, GAME, "<init>", "()V", false);
            code.visitFieldInsn(PUTSTATIC, GAME, "client", O);
            code.visitInsn(RETURN);
        });
        method(out, ACC_PUBLIC, "<init>", "()V", code -> {
            code.visitVarInsn(ALOAD, 0);
            code.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
            code.visitVarInsn(ALOAD, 0);
            code.visitVarInsn(ALOAD, 0);
            code.visitFieldInsn(PUTFIELD, GAME, "levelRenderer", O);
            code.visitInsn(RETURN);
        });
        for (String member : MEMBERS) {
            boolean isStatic = member.startsWith("static ");
            String call = member.replace("static ", ""), name = call.substring(0, call.indexOf('('));
            String descriptor = call.substring(call.indexOf('('));
            method(out, ACC_PUBLIC | (isStatic ? ACC_STATIC : 0), name, descriptor, code -> {
                if (name.equals("<init>")) {
                    code.visitVarInsn(ALOAD, 0);
                    code.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
                } else if (!name.equals("getInstance")) {
                    code.visitFieldInsn(GETSTATIC, GAME, "calls", "Ljava/util/List;");
                    code.visitLdcInsn(name);
                    code.visitMethodInsn(INVOKEINTERFACE, "java/util/List", "add", "(Ljava/lang/Object;)Z", true);
                    code.visitInsn(POP);
                }
                if (Type.getReturnType(descriptor) == Type.VOID_TYPE) {
                    code.visitInsn(RETURN);
                } else {
                    code.visitFieldInsn(GETSTATIC, GAME, "client", O);
                    code.visitInsn(ARETURN);
                }
            });
        }
        return out.toByteArray();
    }

    private static void method(ClassWriter out, int access, String name, String descriptor, Consumer<MethodVisitor> body) {
        MethodVisitor code = out.visitMethod(access, name, descriptor, null, null);
        code.visitCode();
        body.accept(code);
        code.visitMaxs(0, 0);
    }
}
