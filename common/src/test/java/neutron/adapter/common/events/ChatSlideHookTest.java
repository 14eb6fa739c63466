/*
 * Applies the chat's slide hook, as ChatHooks gives it for 1.20.1, through HookTransformer to a
 * made chat whose render translates by 4.0F, 0.0F, then runs the patched render: the slide
 * replaces the vertical offset and the x offset is kept.
 */
package neutron.adapter.common.events;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import neutron.adapter.common.chat.ChatHooks;
import neutron.shaded.asm.ClassWriter;
import neutron.shaded.asm.MethodVisitor;
import neutron.shaded.asm.Opcodes;
import neutron.spi.NameResolver;
import org.junit.jupiter.api.Test;

class ChatSlideHookTest implements Opcodes {
    private static final String CHAT = "made/Chat";

    @Test
    void theChatSlideSetsTheVerticalOffsetAndLeavesTheXOffsetAlone() throws Exception {
        ArmorHookTest.Loader game = new ArmorHookTest.Loader(ChatSlideHookTest.class.getClassLoader());
        byte[] original = chatClass();
        Class<?> loaded = game.define(original);
        HookSpec slide = ChatHooks.forRelease("1.20.1", (id, values) -> { if (id.equals("slide")) values[0] = 7.5F; })
                .stream().filter(spec -> spec.id().equals("chat-slide")).findFirst().orElseThrow();
        String session = UUID.randomUUID().toString();
        HookTransformer transformer = new HookTransformer(session, Map.of(loaded, List.of(new HookPatch(slide, new Names()))));
        byte[] emitted = transformer.transform(game, CHAT, loaded, null, original);
        assertTrue(transformer.errors(loaded).isEmpty(), transformer.errors(loaded).toString());
        Object chat = new ArmorHookTest.Loader(game).define(emitted).getConstructor().newInstance();
        EventBridge bridge = new EventBridge(game);
        bridge.bind(session, (id, values) -> slide.observer().accept(null, values));
        try {
            chat.getClass().getMethod("render", Object.class, int.class, int.class, int.class).invoke(chat, null, 0, 0, 0);
            assertArrayEquals(new float[] {4.0F, 7.5F}, (float[]) chat.getClass().getField("moved").get(chat));
        } finally {
            bridge.unbind(session);
        }
    }

    /** Every game method lives on the made chat with game types erased to Object. */
    private static final class Names implements NameResolver {
        @Override public String namespace() { return "made"; }
        @Override public boolean has(String symbol) { return true; }
        @Override public String className(String symbol) { return symbol; }
        @Override public String owner(String symbol) { return CHAT; }
        @Override public String memberName(String symbol) { return symbol.replaceAll(".*#|\\(.*", ""); }
        @Override public String descriptor(String symbol) {
            return symbol.substring(symbol.indexOf('(')).replaceAll("L[^;]+;", "Ljava/lang/Object;");
        }
    }

    /** render translates by 4.0F, 0.0F; translate keeps its x and y in moved. */
    private static byte[] chatClass() {
        ClassWriter out = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        out.visit(V17, ACC_PUBLIC, CHAT, null, "java/lang/Object", null);
        out.visitField(ACC_PUBLIC, "moved", "[F", null, null);
        MethodVisitor code = out.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
        code.visitCode();
        code.visitVarInsn(ALOAD, 0);
        code.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        code.visitInsn(RETURN);
        code.visitMaxs(0, 0);
        code = out.visitMethod(ACC_PUBLIC, "render", "(Ljava/lang/Object;III)V", null, null);
        code.visitCode();
        code.visitVarInsn(ALOAD, 0);
        code.visitLdcInsn(4.0F);
        code.visitInsn(FCONST_0);
        code.visitMethodInsn(INVOKEVIRTUAL, CHAT, "translate", "(FF)V", false);
        code.visitInsn(RETURN);
        code.visitMaxs(0, 0);
        code = out.visitMethod(ACC_PUBLIC, "translate", "(FF)V", null, null);
        code.visitCode();
        code.visitVarInsn(ALOAD, 0);
        code.visitInsn(ICONST_2);
        code.visitIntInsn(NEWARRAY, T_FLOAT);
        for (int i = 0; i < 2; i++) {
            code.visitInsn(DUP);
            code.visitInsn(ICONST_0 + i);
            code.visitVarInsn(FLOAD, 1 + i);
            code.visitInsn(FASTORE);
        }
        code.visitFieldInsn(PUTFIELD, CHAT, "moved", "[F");
        code.visitInsn(RETURN);
        code.visitMaxs(0, 0);
        return out.toByteArray();
    }
}
