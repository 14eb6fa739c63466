/*
 * Emits bytecode that sends a value through the bridge's observe call. observeValue is the shared
 * core: it expects session, id and the value on the stack, builds the Object array, calls observe,
 * and leaves element 0 of the array on the stack for the caller to cast. emit() uses it for a
 * method's first argument or, for SKIN_RESULT, its return value, and NametagHooks.emit reuses it
 * for nametag values.
 */
package neutron.adapter.common.events;

import neutron.shaded.asm.Type;
import neutron.shaded.asm.commons.InstructionAdapter;
import neutron.shaded.asm.tree.InsnList;
import neutron.shaded.asm.tree.MethodNode;

/** Emits bytecode that passes a value through the event bridge and puts the observed value back. */
final class NamePresentationPatch {
    /**
     * Observes the first argument, stored back in slot 1, or for SKIN_RESULT the return value
     * on the stack.
     */
    static InsnList emit(HookSpec spec, String descriptor, String session) {
        MethodNode code = new MethodNode();
        InstructionAdapter out = new InstructionAdapter(code);
        boolean result = spec.site() == HookSpec.Site.SKIN_RESULT;
        // SKIN_RESULT uses the method's return type; every other site uses the type of the first
        // argument in slot 1.
        Type type = result ? Type.getReturnType(descriptor) : Type.getArgumentTypes(descriptor)[0];
        out.aconst(session);
        out.aconst(spec.id());
        // For a return value the stack goes from value, session, id to session, id, value. The
        // dup2X1 form requires a single-slot value.
        if (result) { out.dup2X1(); out.pop2(); } else { out.load(1, type); }
        // Subject slot 0 places the receiver in element 1 for return values; argument sites send
        // only the value.
        observeValue(out, result ? 0 : -1);
        out.checkcast(type);
        if (!result) {
            out.store(1, type);
        }
        return code.instructions;
    }

    static void observeValue(InstructionAdapter out, int subjectSlot) {
        observeValue(out, subjectSlot, -1);
    }

    static void observeValue(InstructionAdapter out, int subjectSlot, int partialSlot) {
        observeValue(out, subjectSlot, partialSlot, -1);
    }

    static void observeValue(InstructionAdapter out, int subjectSlot, int partialSlot, int stateSlot) {
        Type object = Type.getType(Object.class);
        // The array length is the highest requested index plus one. For example, subject 1,
        // partial 3 and state 2 give length 4; a state slot without a partial slot leaves element
        // 2 null.
        out.iconst(stateSlot >= 0 ? 4 : partialSlot >= 0 ? 3 : subjectSlot >= 0 ? 2 : 1);
        out.newarray(object); out.dupX1(); out.swap(); out.iconst(0); out.swap();
        out.astore(object);
        if (subjectSlot >= 0) {
            out.dup(); out.iconst(1); out.load(subjectSlot, object); out.astore(object);
        }
        if (partialSlot >= 0) {
            // The partial value is read as a float from its slot and boxed as a Float.
            out.dup(); out.iconst(2); out.load(partialSlot, Type.FLOAT_TYPE);
            out.invokestatic("java/lang/Float", "valueOf", "(F)Ljava/lang/Float;", false);
            out.astore(object);
        }
        if (stateSlot >= 0) {
            out.dup(); out.iconst(3); out.load(stateSlot, object); out.astore(object);
        }
        // Keeps a copy of the array under session and id, so element 0 can be read back once
        // observe returns.
        out.dupX2();
        out.invokestatic("neutron/bridge/ModernEventBridgeV1", "observe",
                "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)V", false);
        out.iconst(0); out.aload(object);
    }
}
