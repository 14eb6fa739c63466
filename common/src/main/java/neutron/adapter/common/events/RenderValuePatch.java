/*
 * Builds an instruction sequence that takes a primitive int or float from the stack, lets
 * ModernEventBridgeV1.observe see and replace it, and leaves the possibly changed primitive in its
 * place.
 */
package neutron.adapter.common.events;

import neutron.shaded.asm.Type;
import neutron.shaded.asm.commons.InstructionAdapter;
import neutron.shaded.asm.tree.InsnList;
import neutron.shaded.asm.tree.MethodNode;

final class RenderValuePatch {
    static InsnList filter(String session, String event, boolean integer, int... references) {
        MethodNode code = new MethodNode();
        InstructionAdapter out = new InstructionAdapter(code);
        Type object = Type.getType(Object.class);
        String wrapper = integer ? "java/lang/Integer" : "java/lang/Float";
        String descriptor = integer ? "I" : "F";
        out.aconst(session);
        out.aconst(event);
        // dup2X1 followed by pop2 moves the two strings beneath the value, giving session, event,
        // value; this works because int and float take a single stack slot.
        out.dup2X1();
        out.pop2();
        out.invokestatic(wrapper, "valueOf", "(" + descriptor + ")L" + wrapper + ";", false);
        // Slot 0 gets the boxed value and the later slots get the listed locals, e.g. references
        // {3, 5} give a three-slot array: value, local 3, local 5.
        out.iconst(1 + references.length);
        out.newarray(object);
        out.dupX1();
        out.swap();
        out.iconst(0);
        out.swap();
        out.astore(object);
        for (int i = 0; i < references.length; i++) {
            out.dup();
            out.iconst(i + 1);
            out.load(references[i], object);
            out.astore(object);
        }
        out.dupX2();
        out.invokestatic("neutron/bridge/ModernEventBridgeV1", "observe",
                "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)V", false);
        // After observe, slot 0 must hold a non-null instance of the same wrapper class, or the
        // cast or the unboxing throws.
        out.iconst(0);
        out.aload(object);
        out.checkcast(Type.getObjectType(wrapper));
        out.invokevirtual(wrapper, integer ? "intValue" : "floatValue", "()" + descriptor, false);
        return code.instructions;
    }
}
