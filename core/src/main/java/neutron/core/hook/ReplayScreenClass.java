/*
 * Generates, as class-file bytes, a public final class named neutron.core.hook.ReplayScreen that
 * extends the game's mapped screen class and hands drawing and input events to static replay
 * callbacks on Bridge. Each override takes its name from the mappings, so it overrides the parent
 * method under the running game's names. Every callback receives the generated instance first,
 * typed as Object. The parent's width and height fields are read at each draw and mouse event
 * rather than stored.
 */
package neutron.core.hook;

import neutron.bridge.Bridge;
import neutron.core.mapping.Mappings;
import neutron.shaded.asm.ClassWriter;
import neutron.shaded.asm.MethodVisitor;
import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;
import neutron.shaded.asm.commons.GeneratorAdapter;
import neutron.shaded.asm.commons.Method;

public final class ReplayScreenClass {

    /**
     * Binary name of the generated class; generate converts it to the slash-separated internal
     * form.
     */
    private static final String NAME = "neutron.core.hook.ReplayScreen";
    private static final Type BRIDGE = Type.getType(Bridge.class);

    private ReplayScreenClass() {
    }

    public static byte[] generate(Mappings mappings) {
        final Type parent = Type.getObjectType(Mappings.GameClass.SCREEN.internalName(mappings));
        // COMPUTE_MAXS lets the writer size the stack and locals. No generated method branches, so
        // no stack map frames are needed.
        final ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER,
                NAME.replace('.', '/'), null, parent.getInternalName(), null);

        Method ctor = new Method("<init>", "()V");
        GeneratorAdapter code =
                new GeneratorAdapter(Opcodes.ACC_PUBLIC, ctor, null, null, writer);
        code.loadThis();
        // Calls the parent's no-argument constructor with INVOKESPECIAL.
        code.invokeConstructor(parent, ctor);
        code.returnValue();
        code.endMethod();

        // public void drawScreen(int mouseX, int mouseY, float partialTicks)
        code = method(writer, mappings, Mappings.Member.DRAW_SCREEN, "(IIF)V");
        code.loadThis();
        code.loadArg(0);
        code.loadArg(1);
        // The bridge receives this, mouse x and y, the parent's width and height, then the partial
        // tick.
        loadSize(code, parent, mappings);
        code.loadArg(2);
        code.invokeStatic(BRIDGE, new Method("replayScreenDraw",
                "(Ljava/lang/Object;IIIIF)V"));
        code.returnValue();
        code.endMethod();

        forward(writer, mappings, Mappings.Member.MOUSE_CLICKED, "(III)V",
                "replayScreenMouseClicked");
        forward(writer, mappings, Mappings.Member.MOUSE_RELEASED, "(III)V",
                "replayScreenMouseReleased");

        // public void keyTyped(char typedChar, int keyCode);
        forward(writer, mappings, Mappings.Member.KEY_TYPED, "(CI)V",
                "replayScreenKeyTyped");

        // public void onGuiClosed();
        forward(writer, mappings, Mappings.Member.GUI_CLOSED, "()V",
                "replayScreenClosed");

        // public void handleMouseInput();
        code = method(writer, mappings, Mappings.Member.HANDLE_MOUSE_INPUT, "()V");
        code.loadThis();
        // The parent's own mouse handling runs first as a non-virtual super call. Only then does
        // the bridge get this and the current size.
        code.visitMethodInsn(Opcodes.INVOKESPECIAL, parent.getInternalName(),
                Mappings.Member.HANDLE_MOUSE_INPUT.in(mappings), "()V", false);
        code.loadThis();
        loadSize(code, parent, mappings);
        code.invokeStatic(BRIDGE, new Method("replayScreenMouseInput",
                "(Ljava/lang/Object;II)V"));
        code.returnValue();
        code.endMethod();

        // public boolean doesGuiPauseGame();
        code = method(writer, mappings, Mappings.Member.PAUSES_GAME, "()Z");
        // The generated screen always answers false.
        code.push(false);
        code.returnValue();
        code.endMethod();

        writer.visitEnd();
        return writer.toByteArray();
    }

    private static GeneratorAdapter method(ClassWriter writer, Mappings mappings,
                                           Mappings.Member member, String descriptor) {
        String name = member.in(mappings);
        MethodVisitor visitor = writer.visitMethod(Opcodes.ACC_PUBLIC, name, descriptor, null, null);
        return new GeneratorAdapter(visitor, Opcodes.ACC_PUBLIC, name, descriptor);
    }

    /**
     * Pushes width then height, read as int fields owned by the parent type.
     */
    private static void loadSize(GeneratorAdapter code, Type parent, Mappings mappings) {
        code.loadThis();
        code.getField(parent, Mappings.Member.SCREEN_WIDTH.in(mappings), Type.INT_TYPE);
        code.loadThis();
        code.getField(parent, Mappings.Member.SCREEN_HEIGHT.in(mappings), Type.INT_TYPE);
    }

    /**
     * Writes an override that passes this and all its own arguments to the named Bridge callback.
     * Dropping the opening parenthesis and prefixing Object turns (CI)V into
     * (Ljava/lang/Object;CI)V, so the callback returns what the override returns.
     */
    private static void forward(ClassWriter writer, Mappings mappings, Mappings.Member member,
                                String descriptor, String callback) {
        GeneratorAdapter code = method(writer, mappings, member, descriptor);
        code.loadThis();
        code.loadArgs();
        code.invokeStatic(BRIDGE, new Method(callback,
                "(Ljava/lang/Object;" + descriptor.substring(1)));
        code.returnValue();
        code.endMethod();
    }
}
