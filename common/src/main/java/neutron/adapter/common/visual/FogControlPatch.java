/*
 * Routes selected fog and cloud values through FogControlRelay by splicing relay calls into a
 * rendering method's bytecode. apply reads the operation code from the patch channel and finds
 * matching call, float field store or return sites, passing the relay the current value, a
 * receiver slot, an optional extra local, the code and the token. CLOUDS rewrites an int argument
 * at entry instead, and CLOUD_SCOPE brackets the whole body. Every other operation must hit
 * exactly patch.count() sites, or apply throws.
 */
package neutron.adapter.common.visual;

import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.FieldInsnNode;
import neutron.shaded.asm.tree.FrameNode;
import neutron.shaded.asm.tree.InsnList;
import neutron.shaded.asm.tree.InsnNode;
import neutron.shaded.asm.tree.LabelNode;
import neutron.shaded.asm.tree.LdcInsnNode;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.shaded.asm.tree.TryCatchBlockNode;
import neutron.shaded.asm.tree.TypeInsnNode;
import neutron.shaded.asm.tree.VarInsnNode;
import neutron.spi.NameResolver;

final class FogControlPatch {
    /**
     * Operation codes taken from the patch channel and passed unchanged as the relay's int
     * argument, so the relay can tell which kind of site called it.
     */
    static final int DATA = 0;
    static final int RECORD = 1;
    static final int START = 2;
    static final int END = 3;
    static final int LEGACY_COLOR = 4;
    static final int CLOUDS = 5;
    static final int CLOUD_VECTOR = 6;
    static final int CLOUD_SCOPE = 7;
    static final int CLOUD_RESTORE = 8;
    static final int CLEAR_COLOR = 9;

    static void apply(VisualPatch patch, MethodNode method, NameResolver names, long token) {
        int operation = patch.channel();
        if (operation == CLOUD_SCOPE) {
            cloudScope(method, token);
            return;
        }
        if (operation == CLOUDS) {
            // Rewrites the int argument in slot 1 through the relay on method entry
            InsnList code = new InsnList();
            code.add(new VarInsnNode(Opcodes.ILOAD, 1));
            code.add(new LdcInsnNode(token));
            code.add(new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "neutron/bridge/FogControlRelay",
                "clouds",
                "(IJ)I",
                false
            ));
            code.add(new VarInsnNode(Opcodes.ISTORE, 1));
            method.instructions.insert(code);
            return;
        }
        // Slot given to the relay as its camera argument: CLOUD_VECTOR passes null, and every
        // other operation loads the slot that preserveReference returns for local 0.
        int camera = operation == CLOUD_VECTOR ? -1 : VisualPatch.preserveReference(method, 0);
        int hits = 0;
        for (AbstractInsnNode insn : method.instructions.toArray()) {
            InsnList code = new InsnList();
            // The float on top of the stack just before the matched call is boxed and sent through
            // the relay as its value. The result is then cast and unboxed, so the call receives
            // the relay's float in place of the original.
            if (operation == START || operation == END) {
                if (!(insn instanceof MethodInsnNode call) || !matches(call, patch.operand(), names)) continue;
                code.add(new MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    "java/lang/Float",
                    "valueOf",
                    "(F)Ljava/lang/Float;",
                    false
                ));
                relay(code, camera, -1, operation, token);
                code.add(new TypeInsnNode(Opcodes.CHECKCAST, "java/lang/Float"));
                code.add(new MethodInsnNode(
                    Opcodes.INVOKEVIRTUAL,
                    "java/lang/Float",
                    "floatValue",
                    "()F",
                    false
                ));
                method.instructions.insertBefore(insn, code);
            } else if (operation == LEGACY_COLOR) {
                if (!(insn instanceof MethodInsnNode call) || !matches(call, patch.operand(), names)) continue;
                // Insert ahead of the four instructions that push the call's arguments
                AbstractInsnNode before = insn;
                for (int i = 0; i < 4; i++) before = VisualPatch.previous(before);
                // Null is pushed as the value, so the relay runs only for its side effect and its
                // result is popped, leaving the stack as it was before the argument pushes.
                code.add(new InsnNode(Opcodes.ACONST_NULL));
                relay(code, camera, -1, operation, token);
                code.add(new InsnNode(Opcodes.POP));
                method.instructions.insertBefore(before, code);
            } else if (operation == CLOUD_VECTOR) {
                if (!(insn instanceof MethodInsnNode call) || !matches(call, patch.operand(), names)) continue;
                // Placed after the call, so the call's result becomes the relay's value, and the
                // relay's return, cast to the receiver class, replaces it.
                relay(code, -1, -1, operation, token);
                code.add(new TypeInsnNode(Opcodes.CHECKCAST, names.className(patch.receiver())));
                method.instructions.insert(insn, code);
            } else if (patch.operand() != null) {
                if (!(insn instanceof FieldInsnNode field) ||
                    field.getOpcode() != Opcodes.PUTFIELD ||
                    !field.owner.equals(names.owner(patch.operand())) ||
                    !field.name.equals(names.memberName(patch.operand())) ||
                    !field.desc.equals("F")) continue;
                // The instruction two before the float store is cast to VarInsnNode and taken as
                // the object whose field is written; any other shape raises ClassCastException.
                // After the store, the relay gets that object, the camera slot and local 7 loaded
                // as a reference, and its result is dropped.
                VarInsnNode source = (VarInsnNode) VisualPatch.previous(VisualPatch.previous(insn));
                code.add(new VarInsnNode(Opcodes.ALOAD, source.var));
                relay(code, camera, 7, operation, token);
                code.add(new InsnNode(Opcodes.POP));
                method.instructions.insert(insn, code);
            } else {
                if (insn.getOpcode() != Opcodes.ARETURN) continue;
                // Only DATA looks for the colour read feeding setupFog. When it is found, the fog
                // data reference already on the stack is duplicated and relayed just before that
                // read, and the continue keeps the site from being counted twice.
                FieldInsnNode site = operation == DATA ? forgeFogColorRead(insn, patch, names) : null;
                if (site != null) {
                    code.add(new InsnNode(Opcodes.DUP));
                    relay(code, camera, -1, operation, token);
                    code.add(new InsnNode(Opcodes.POP));
                    method.instructions.insertBefore(site, code);
                    hits++;
                    continue;
                }
                // Otherwise the returned object becomes the relay's value, and the relay's result
                // is returned instead, cast to Vector4f for CLEAR_COLOR or to the receiver class.
                relay(code, camera, -1, operation, token);
                code.add(new TypeInsnNode(
                    Opcodes.CHECKCAST,
                    operation == CLEAR_COLOR ? "org/joml/Vector4f" : names.className(patch.receiver())
                ));
                method.instructions.insertBefore(insn, code);
            }
            hits++;
        }
        // Splices made before this check stay in the method when it throws.
        if (hits != patch.count()) throw new IllegalArgumentException(
            "Unexpected fog sites in " + patch.method() + ": " + hits
        );
    }

    // Finds the colour field read feeding ForgeHooksClient.setupFog ahead of the returned fog data, if present
    private static FieldInsnNode forgeFogColorRead(
        AbstractInsnNode ret,
        VisualPatch patch,
        NameResolver names
    ) {
        // Walks backwards from the return. The code must read ALOAD data then ARETURN, preceded by
        // a PUTFIELD that follows the setupFog call; any other shape returns null, so the caller
        // relays the returned value instead.
        AbstractInsnNode result = VisualPatch.previous(ret);
        if (!(result instanceof VarInsnNode load) || load.getOpcode() != Opcodes.ALOAD) return null;
        AbstractInsnNode write = VisualPatch.previous(load);
        if (!(write instanceof FieldInsnNode field) ||
            field.getOpcode() != Opcodes.PUTFIELD ||
            !(VisualPatch.previous(field) instanceof MethodInsnNode dispatch) ||
            !dispatch.owner.equals("net/minecraftforge/client/ForgeHooksClient") ||
            !dispatch.name.equals("setupFog")) return null;
        String color = patch.receiver() + "#color";
        // Once the dispatch is seen, the instruction before it must be a GETFIELD of the
        // receiver's color field on the same local that is returned. The later PUTFIELD must also
        // write that same field; a partial match throws rather than skipping the site.
        if (!(VisualPatch.previous(dispatch) instanceof FieldInsnNode read) ||
            read.getOpcode() != Opcodes.GETFIELD ||
            !read.owner.equals(names.owner(color)) ||
            !read.name.equals(names.memberName(color)) ||
            !read.desc.equals(names.descriptor(color)) ||
            !field.owner.equals(read.owner) ||
            !field.name.equals(read.name) ||
            !field.desc.equals(read.desc) ||
            !(VisualPatch.previous(read) instanceof VarInsnNode data) ||
            data.getOpcode() != Opcodes.ALOAD ||
            data.var != load.var) {
            throw new IllegalArgumentException("Unexpected Forge fog dispatch in " + patch.method());
        }
        return read;
    }

    // Wraps the method body so the cloud scope is restored on every return and on exceptions
    private static void cloudScope(MethodNode method, long token) {
        // start follows the entry call, so the protected range covers the whole original body,
        // including the restore calls inserted before each return.
        LabelNode start = new LabelNode();
        LabelNode end = new LabelNode();
        LabelNode handler = new LabelNode();
        InsnList enter = scoped(CLOUD_SCOPE, token);
        enter.add(start);
        method.instructions.insert(enter);
        // Only the void RETURN opcode is matched here.
        for (AbstractInsnNode instruction : method.instructions.toArray()) {
            if (instruction.getOpcode() == Opcodes.RETURN) {
                method.instructions.insertBefore(instruction, scoped(CLOUD_RESTORE, token));
            }
        }
        // end and handler are placed after all existing code, so the handler lies outside its own
        // protected range and a throw from its restore call is not caught again.
        method.instructions.add(end);
        method.instructions.add(handler);
        method.instructions.add(new FrameNode(
            Opcodes.F_FULL,
            0,
            null,
            1,
            new Object[]{"java/lang/Throwable"}
        ));
        method.instructions.add(scoped(CLOUD_RESTORE, token));
        method.instructions.add(new InsnNode(Opcodes.ATHROW));
        // A null catch type catches every throwable, so the scope is restored and the same
        // exception is rethrown.
        method.tryCatchBlocks.add(new TryCatchBlockNode(start, end, handler, null));
    }

    /**
     * Relays null with null camera and colour and pops the result, so the net stack effect is zero
     * wherever this is spliced.
     */
    private static InsnList scoped(int operation, long token) {
        InsnList code = new InsnList();
        code.add(new InsnNode(Opcodes.ACONST_NULL));
        relay(code, -1, -1, operation, token);
        code.add(new InsnNode(Opcodes.POP));
        return code;
    }

    private static boolean matches(MethodInsnNode call, String symbol, NameResolver names) {
        return call.owner.equals(names.owner(symbol)) &&
            call.name.equals(names.memberName(symbol)) &&
            call.desc.equals(names.descriptor(symbol));
    }

    /**
     * Expects the value argument to be on the stack already. It pushes the camera and colour
     * locals, or null when a slot is negative, then the code as an int and the token as a long,
     * leaving the relay's Object result on the stack.
     */
    private static void relay(InsnList code, int camera, int color, int operation, long token) {
        code.add(camera < 0 ? new InsnNode(Opcodes.ACONST_NULL) : new VarInsnNode(Opcodes.ALOAD, camera));
        code.add(color < 0 ? new InsnNode(Opcodes.ACONST_NULL) : new VarInsnNode(Opcodes.ALOAD, color));
        code.add(new LdcInsnNode(operation));
        code.add(new LdcInsnNode(token));
        code.add(new MethodInsnNode(
            Opcodes.INVOKESTATIC,
            "neutron/bridge/FogControlRelay",
            "apply",
            "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;IJ)Ljava/lang/Object;",
            false
        ));
    }

    private FogControlPatch() {
    }
}
