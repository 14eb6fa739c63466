/*
 * Emits bytecode at the very start of a target method that reports the call to
 * ModernEventBridgeV1.observe and returns early when the observer fills the first array slot. It
 * also maps the fire overlay sites to fixed replacement constants.
 */
package neutron.adapter.common.events;

import java.util.ArrayList;

import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;
import neutron.shaded.asm.tree.FrameNode;
import neutron.shaded.asm.tree.JumpInsnNode;
import neutron.shaded.asm.tree.LabelNode;
import neutron.shaded.asm.tree.MethodNode;

final class OverlayEntryPatch {
    /**
     * Gives fixed values for the three fire overlay sites only; any other site yields null, so
     * callers must check for it.
     */
    static Number constant(HookSpec.Site site) {
        return switch (site) {
            case FIRE_HEIGHT -> -0.3F;
            case FIRE_ALPHA -> 0.9F;
            case FIRE_COLOR -> -436207617;
            default -> null;
        };
    }

    static void apply(MethodNode method, String owner, String session, HookSpec spec) {
        MethodNode gate = new MethodNode();
        // A pushed string followed at once by POP does nothing at run time; such pairs only tag
        // where the gate starts and ends.
        gate.visitLdcInsn(session + "/" + spec.id() + "/start");
        gate.visitInsn(Opcodes.POP);
        gate.visitLdcInsn(session);
        gate.visitLdcInsn(spec.id());
        // Slot 0 is left for the observer's result, and slot 1 holds local 2 when the spec has
        // inputs, so the patched method must keep a reference in local 2.
        gate.visitInsn(spec.inputs().isEmpty() ? Opcodes.ICONST_1 : Opcodes.ICONST_2);
        gate.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
        if (!spec.inputs().isEmpty()) {
            gate.visitInsn(Opcodes.DUP);
            gate.visitInsn(Opcodes.ICONST_1);
            gate.visitVarInsn(Opcodes.ALOAD, 2);
            gate.visitInsn(Opcodes.AASTORE);
        }
        // DUP_X2 turns session, id, array into array, session, id, array, so the array is still on
        // the stack after observe consumes three values.
        gate.visitInsn(Opcodes.DUP_X2);
        gate.visitMethodInsn(Opcodes.INVOKESTATIC, "neutron/bridge/ModernEventBridgeV1",
                "observe", "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)V", false);
        // A non-null first slot after observing means the original body is skipped
        gate.visitInsn(Opcodes.ICONST_0);
        gate.visitInsn(Opcodes.AALOAD);
        LabelNode vanilla = new LabelNode();
        gate.instructions.add(new JumpInsnNode(Opcodes.IFNULL, vanilla));
        // BLOCKED_HOST targets return an int, so the skip path returns 0; every other site must
        // return void.
        if (spec.site() == HookSpec.Site.BLOCKED_HOST) {
            gate.visitInsn(Opcodes.ICONST_0);
            gate.visitInsn(Opcodes.IRETURN);
        } else {
            gate.visitInsn(Opcodes.RETURN);
        }
        gate.instructions.add(vanilla);
        // The jump target needs a stack map frame. The gate sits before all other code, so the
        // locals are just this (for instance methods) and the parameters, and the stack is empty.
        Type[] args = Type.getArgumentTypes(method.desc);
        ArrayList<Object> frame = new ArrayList<>();
        if ((method.access & Opcodes.ACC_STATIC) == 0) frame.add(owner);
        for (Type arg : args) frame.add(arg.getSort() == Type.FLOAT ? Opcodes.FLOAT : arg.getInternalName());
        Object[] locals = frame.toArray();
        gate.instructions.add(new FrameNode(Opcodes.F_NEW, locals.length, locals, 0, null));
        gate.visitLdcInsn(session + "/" + spec.id() + "/end");
        gate.visitInsn(Opcodes.POP);
        method.instructions.insert(gate.instructions);
    }
}
