/*
 * Finds the zoom injection points in 26.x client methods and generates bytecode that passes the
 * value at each point through the event bridge and puts back what the observer leaves. handles
 * tells callers which site kinds belong here. sites scans one method for a given kind, and
 * callback builds the matching instruction sequence, whose stack handling depends on that same
 * kind.
 */
package neutron.adapter.common.events;

import java.util.ArrayList;
import java.util.List;

import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;
import neutron.shaded.asm.commons.InstructionAdapter;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.FieldInsnNode;
import neutron.shaded.asm.tree.InsnList;
import neutron.shaded.asm.tree.JumpInsnNode;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.shaded.asm.tree.TypeInsnNode;

/** Zoom hook sites and callbacks for 26.x releases. */
final class ZoomPatch26 {

    private static final String CLIENT = "net/minecraft/client/";

    private static final String OPTION = "Lnet/minecraft/client/OptionInstance;";

    static boolean handles(HookSpec.Site site) {
        return site == HookSpec.Site.ZOOM_WORLD_26 || site == HookSpec.Site.ZOOM_TURN_26
                || site == HookSpec.Site.ZOOM_SCROLL_26;
    }

    /**
     * Makes a single forward pass. Fov writes count only after a Camera.calculateFov call, and
     * scroll-option reads only after an IFNE preceded by LCMP and a Window.handle call; both flags
     * stay set for the rest of the method. For the turn site it returns the instruction after the
     * doubleValue that unboxes the sensitivity option, where the unboxed double is on top of the
     * stack.
     */
    static List<AbstractInsnNode> sites(MethodNode method, HookSpec.Site site) {
        ArrayList<AbstractInsnNode> selected = new ArrayList<>();
        boolean worldFov = false;
        boolean pressedCheckSeen = false;
        for (AbstractInsnNode node : method.instructions) {
            if (call(node, CLIENT + "Camera", "calculateFov", "(F)F")) worldFov = true;
            if (node instanceof JumpInsnNode jump && jump.getOpcode() == Opcodes.IFNE
                    && jump.getPrevious() != null && jump.getPrevious().getOpcode() == Opcodes.LCMP
                    && call(jump.getPrevious().getPrevious(), "com/mojang/blaze3d/platform/Window", "handle", "()J")) {
                pressedCheckSeen = true;
            }
            if (site == HookSpec.Site.ZOOM_WORLD_26 && worldFov && node instanceof FieldInsnNode field
                    && field.getOpcode() == Opcodes.PUTFIELD && field.owner.equals(CLIENT + "Camera")
                    && field.name.equals("fov") && field.desc.equals("F")) selected.add(field);
            if (site == HookSpec.Site.ZOOM_SCROLL_26 && pressedCheckSeen
                    && call(node, CLIENT + "Options", "discreteMouseScroll", "()" + OPTION)) selected.add(node);
            if (site == HookSpec.Site.ZOOM_TURN_26 && call(node, CLIENT + "Options", "sensitivity", "()" + OPTION)) {
                AbstractInsnNode get = node.getNext();
                // The && chain dereferences get and cast only after the previous test matched, so
                // a missing next instruction just skips this candidate.
                if (!call(get, CLIENT + "OptionInstance", "get", "()Ljava/lang/Object;")
                        || !(get.getNext() instanceof TypeInsnNode cast) || cast.getOpcode() != Opcodes.CHECKCAST
                        || !cast.desc.equals("java/lang/Double")) continue;
                AbstractInsnNode unbox = cast.getNext();
                if (call(unbox, "java/lang/Double", "doubleValue", "()D")) selected.add(unbox.getNext());
            }
        }
        return selected;
    }

    private static boolean call(AbstractInsnNode node, String owner, String name, String descriptor) {
        return node instanceof MethodInsnNode call && call.getOpcode() == Opcodes.INVOKEVIRTUAL
                && call.owner.equals(owner) && call.name.equals(name) && call.desc.equals(descriptor);
    }

    /**
     * Stack by site: world starts with ref, float, and after session and id are pushed, dup2X1 and
     * pop2 move the float above them before it is widened to double. Turn starts with a double and
     * uses dup2X2 for the same move. Scroll reads local slot 5 instead.
     */
    static InsnList callback(HookSpec hook, String session) {
        MethodNode generated = new MethodNode();
        InstructionAdapter bytecode = new InstructionAdapter(generated);
        boolean world = hook.site() == HookSpec.Site.ZOOM_WORLD_26;
        boolean scroll = hook.site() == HookSpec.Site.ZOOM_SCROLL_26;
        bytecode.aconst(session);
        bytecode.aconst(hook.id());
        if (scroll) bytecode.load(5, Type.DOUBLE_TYPE);
        else {
            if (world) bytecode.dup2X1();
            else bytecode.dup2X2();
            bytecode.pop2(); // move the value above session and id
        }
        if (world) bytecode.cast(Type.FLOAT_TYPE, Type.DOUBLE_TYPE);
        bytecode.invokestatic("java/lang/Double", "valueOf", "(D)Ljava/lang/Double;", false);
        // Array slot 0 holds the boxed value, and world sites also put local slot 0 into slot 1;
        // after the swaps the stack is session, id, arr.
        bytecode.iconst(world ? 2 : 1);
        bytecode.newarray(Type.getType(Object.class));
        bytecode.dupX1();
        bytecode.swap();
        bytecode.iconst(0);
        bytecode.swap();
        bytecode.astore(Type.getType(Object.class));
        if (world) {
            bytecode.dup();
            bytecode.iconst(1);
            bytecode.load(0, Type.getType(Object.class));
            bytecode.astore(Type.getType(Object.class));
        }
        // Keeps a copy of the array below the three observe arguments so that the result can be
        // read back.
        bytecode.dupX2();
        bytecode.invokestatic("neutron/bridge/ModernEventBridgeV1", "observe",
                "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)V", false);
        bytecode.iconst(0);
        // Whatever the observer leaves in slot 0 must be a Double or the cast fails. Example: fov
        // 70.0f goes in as 70.0, and if the observer stores 35.0, the PUTFIELD writes 35.0f.
        bytecode.aload(Type.getType(Object.class));
        bytecode.checkcast(Type.getType(Double.class));
        bytecode.invokevirtual("java/lang/Double", "doubleValue", "()D", false);
        if (world) bytecode.cast(Type.DOUBLE_TYPE, Type.FLOAT_TYPE);
        // Scroll writes the result back to slot 5 and leaves the stack as it found it; the other
        // sites leave the value on the stack for the original instruction.
        if (scroll) bytecode.store(5, Type.DOUBLE_TYPE);
        return generated.instructions;
    }
}
