/*
 * Generates, as class-file bytes, a public final subclass of the game's mapped screen class named
 * neutron.core.hook.ClickGuiScreen. Its overrides send drawing, mouse, key and close events to
 * static methods on Bridge. Method names come from the mappings, so each one overrides the parent
 * under the running game's names. Every callback receives the generated instance first as an
 * Object, and the class never pauses the game.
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

public final class ScreenClass {

    /**
     * Binary name of the generated class; the class header uses its slash-separated form.
     */
    private static final String NAME = "neutron.core.hook.ClickGuiScreen";

    private static final Type BRIDGE = Type.getType(Bridge.class);

    private ScreenClass() {
    }

    public static byte[] generate(Mappings mappings) {
        final Type parent = Type.getObjectType(Mappings.GameClass.SCREEN.internalName(mappings));
        // Only stack and local sizes are computed. No method written here branches, so no stack
        // map frames are required.
        final ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER,
                NAME.replace('.', '/'), null, parent.getInternalName(), null);

        Method ctor = new Method("<init>", "()V");
        GeneratorAdapter code =
                new GeneratorAdapter(Opcodes.ACC_PUBLIC, ctor, null, null, writer);
        code.loadThis();
        // The constructor does nothing but call the parent's no-argument constructor.
        code.invokeConstructor(parent, ctor);
        code.returnValue();
        code.endMethod();

        // public void drawScreen(int mouseX, int mouseY, float partialTicks)
        code = method(writer, mappings, Mappings.Member.DRAW_SCREEN, "(IIF)V");
        code.loadThis();
        code.loadArg(0);
        code.loadArg(1);
        // Bridge.drawScreen receives this, mouse x, mouse y, the parent's width and height, then
        // the partial ticks.
        loadSize(code, parent, mappings);
        code.loadArg(2);
        code.invokeStatic(BRIDGE, new Method("drawScreen",
                "(Ljava/lang/Object;IIIIF)V"));
        code.returnValue();
        code.endMethod();

        // public void mouseClicked(int mouseX, int mouseY, int mouseButton)
        forward(writer, mappings, Mappings.Member.MOUSE_CLICKED, "(III)V",
                "mouseClicked");
        // Release events share the (III)V shape of clicks and go to the mouseReleased callback.
        forward(writer, mappings, Mappings.Member.MOUSE_RELEASED, "(III)V",
                "mouseReleased");

        // public void keyTyped(char typedChar, int keyCode);
        forward(writer, mappings, Mappings.Member.KEY_TYPED, "(CI)V",
                "keyTyped");

        // public void onGuiClosed();
        forward(writer, mappings, Mappings.Member.GUI_CLOSED, "()V",
                "screenClosed");

        // public void handleMouseInput();
        code = method(writer, mappings, Mappings.Member.HANDLE_MOUSE_INPUT, "()V");
        code.loadThis();
        // Calls the parent's handler directly with INVOKESPECIAL before the bridge sees the event,
        // so the parent's own processing always happens first.
        code.visitMethodInsn(Opcodes.INVOKESPECIAL, parent.getInternalName(),
                Mappings.Member.HANDLE_MOUSE_INPUT.in(mappings), "()V", false);
        code.loadThis();
        loadSize(code, parent, mappings);
        code.invokeStatic(BRIDGE, new Method("mouseInput", "(Ljava/lang/Object;II)V"));
        code.returnValue();
        code.endMethod();

        // public boolean doesGuiPauseGame();
        code = method(writer, mappings, Mappings.Member.PAUSES_GAME, "()Z");
        // Always returns false.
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
     * Leaves width and then height on the stack, both read from the parent type's int fields.
     */
    private static void loadSize(GeneratorAdapter code, Type parent, Mappings mappings) {
        code.loadThis();
        code.getField(parent, Mappings.Member.SCREEN_WIDTH.in(mappings), Type.INT_TYPE);
        code.loadThis();
        code.getField(parent, Mappings.Member.SCREEN_HEIGHT.in(mappings), Type.INT_TYPE);
    }

    /**
     * The callback descriptor is the override's with Object inserted first: (III)V becomes
     * (Ljava/lang/Object;III)V. The return type is therefore shared, and returnValue emits the
     * matching return.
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
