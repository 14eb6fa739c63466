/*
 * Finds the entity-iteration call inside a tick method by matching its exact instruction shape,
 * then wraps it in a gate that lets a callback skip it. sites() returns the instruction where the
 * iteration begins, or an empty list when no shape matches, and apply() takes that instruction as
 * start. apply() also works out which locals are live across the skipped code, so the frame it
 * writes at the jump target fits both paths.
 */
package neutron.adapter.common.events;

import java.util.ArrayList;
import java.util.List;

import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.FieldInsnNode;
import neutron.shaded.asm.tree.FrameNode;
import neutron.shaded.asm.tree.InsnList;
import neutron.shaded.asm.tree.InvokeDynamicInsnNode;
import neutron.shaded.asm.tree.JumpInsnNode;
import neutron.shaded.asm.tree.LabelNode;
import neutron.shaded.asm.tree.LdcInsnNode;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.shaded.asm.tree.VarInsnNode;

final class ReplayEntityIteration {
    static List<AbstractInsnNode> sites(MethodNode method, String owner) {
        ArrayList<AbstractInsnNode> nodes = new ArrayList<>();
        // Only real instructions count: labels, line numbers and frames have negative opcodes and
        // are dropped, so all indices below ignore them.
        for (AbstractInsnNode node : method.instructions) if (node.getOpcode() >= 0) nodes.add(node);
        // Strip injected Fabric lifecycle callbacks before matching the vanilla shape
        if (nodes.size() >= 7 && fabricCallback(nodes, 0, owner, "startWorldTick")
                && fabricCallback(nodes, nodes.size() - 4, owner, "tickWorldAfterBlockEntities")) {
            // The tail callback is cleared first so that clearing the head does not shift its
            // indices. size - 1 is excluded so the final RETURN stays, and seven is the minimum
            // size: two three-instruction callbacks plus RETURN.
            nodes.subList(nodes.size() - 4, nodes.size() - 1).clear();
            nodes.subList(0, 3).clear();
        }
        // A startLevelTick callback is stripped only at the head; the shape checks then run on
        // what remains.
        if (nodes.size() >= 4 && fabricCallback(nodes, 0, owner, "startLevelTick")) nodes.subList(0, 3).clear();
        // Short shape, six instructions: load a field of this, capture this in a Consumer lambda,
        // pass it to a (Consumer)V method of the field's type, return. The match starts at the
        // first ALOAD 0.
        if ((method.access & Opcodes.ACC_STATIC) == 0 && method.desc.equals("()V")
                && nodes.size() == 6 && load(nodes.get(0), 0)
                && nodes.get(1) instanceof FieldInsnNode field && field.getOpcode() == Opcodes.GETFIELD
                        && field.owner.equals(owner) && load(nodes.get(2), 0)
                && nodes.get(3) instanceof InvokeDynamicInsnNode lambda && lambda.desc.equals("(L" + owner + ";)Ljava/util/function/Consumer;")
                && nodes.get(4) instanceof MethodInsnNode each && each.getOpcode() == Opcodes.INVOKEVIRTUAL
                        && field.desc.equals("L" + each.owner + ";") && each.desc.equals("(Ljava/util/function/Consumer;)V")
                && nodes.get(5).getOpcode() == Opcodes.RETURN) return List.of(nodes.get(0));
        // Sixteen instructions starting with ALOAD 0 mean the profiler is fetched by an instance
        // call on this. Every index then shifts by one, and that call must be INVOKEVIRTUAL rather
        // than INVOKESTATIC.
        int offset = nodes.size() == 16 && load(nodes.get(0), 0) ? 1 : 0;
        // Profiled shape: the profiler is stored in local 1 and pushed with the "entities" label,
        // then the same field iteration runs. The profiler is popped through local 1, and a
        // no-argument method on this runs before RETURN. The match starts at the ALOAD 0 at 5 +
        // offset that begins the iteration.
        if ((method.access & Opcodes.ACC_STATIC) == 0 && method.desc.equals("()V")
                && nodes.size() == 15 + offset
                && nodes.get(offset) instanceof MethodInsnNode profiler
                        && profiler.getOpcode() == (offset == 0 ? Opcodes.INVOKESTATIC : Opcodes.INVOKEVIRTUAL)
                        && Type.getArgumentTypes(profiler.desc).length == 0
                        && Type.getReturnType(profiler.desc).getSort() == Type.OBJECT
                && nodes.get(1 + offset) instanceof VarInsnNode store
                        && store.getOpcode() == Opcodes.ASTORE && store.var == 1
                        && load(nodes.get(2 + offset), 1)
                && nodes.get(3 + offset) instanceof LdcInsnNode label
                        && "entities".equals(label.cst)
                        && nodes.get(4 + offset).getOpcode() == Opcodes.INVOKEINTERFACE
                        && load(nodes.get(5 + offset), 0)
                && nodes.get(6 + offset) instanceof FieldInsnNode field
                        && field.getOpcode() == Opcodes.GETFIELD && field.owner.equals(owner)
                        && load(nodes.get(7 + offset), 0)
                && nodes.get(8 + offset) instanceof InvokeDynamicInsnNode lambda
                        && lambda.desc.equals("(L" + owner + ";)Ljava/util/function/Consumer;")
                && nodes.get(9 + offset) instanceof MethodInsnNode each
                        && each.getOpcode() == Opcodes.INVOKEVIRTUAL
                        && field.desc.equals("L" + each.owner + ";")
                        && each.desc.equals("(Ljava/util/function/Consumer;)V")
                && load(nodes.get(10 + offset), 1)
                && nodes.get(11 + offset).getOpcode() == Opcodes.INVOKEINTERFACE
                && load(nodes.get(12 + offset), 0)
                && nodes.get(13 + offset) instanceof MethodInsnNode blocks
                        && blocks.getOpcode() == Opcodes.INVOKEVIRTUAL
                        && blocks.desc.equals("()V")
                && nodes.get(14 + offset).getOpcode() == Opcodes.RETURN)
            return List.of(nodes.get(5 + offset));
        // Any other shape yields an empty list, so nothing in the method is patched.
        return List.of();
    }

    /**
     * Matches three instructions at i: ALOAD 0, ACONST_NULL, and an INVOKEVIRTUAL on owner to a
     * handler with the given lifecycle suffix that takes a CallbackInfo. Callers must make sure i
     * + 2 is in range.
     */
    private static boolean fabricCallback(List<AbstractInsnNode> nodes, int i, String owner, String suffix) {
        return load(nodes.get(i), 0) && nodes.get(i + 1).getOpcode() == Opcodes.ACONST_NULL
                && nodes.get(i + 2) instanceof MethodInsnNode m
                        && m.getOpcode() == Opcodes.INVOKEVIRTUAL && m.owner.equals(owner)
                        && m.name.startsWith("handler$") && m.name.endsWith("$fabric-lifecycle-events-v1$" + suffix)
                        && m.desc.equals("(Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;)V");
    }

    private static boolean load(AbstractInsnNode node, int slot) {
        return node instanceof VarInsnNode v && v.getOpcode() == Opcodes.ALOAD && v.var == slot;
    }

    static void apply(MethodNode method, String owner, String session, String id,
            AbstractInsnNode start, InsnList callback) {
        // The nearest real instruction before start shows which shape matched. An INVOKEINTERFACE
        // there is the profiler push of the profiled shape; the short shape has nothing there, or
        // a Fabric handler call.
        AbstractInsnNode previous;
        for (previous = start.getPrevious(); previous != null && previous.getOpcode() < 0;
                previous = previous.getPrevious()) {}
        String profilerType = null;
        if (previous instanceof MethodInsnNode cleanup && cleanup.getOpcode() == Opcodes.INVOKEINTERFACE) {
            // Walks back to the ASTORE 1 and then to the profiler getter before it; the getter's
            // return type is the type of local 1 in the join frame.
            AbstractInsnNode store;
            for (store = previous; !(store instanceof VarInsnNode v)
                    || v.getOpcode() != Opcodes.ASTORE || v.var != 1;
                    store = store.getPrevious()) {}
            AbstractInsnNode profilerNode;
            for (profilerNode = store.getPrevious(); profilerNode.getOpcode() < 0;
                    profilerNode = profilerNode.getPrevious()) {}
            profilerType = Type.getReturnType(((MethodInsnNode) profilerNode).desc).getInternalName();
        }
        // The first (Consumer)V call from start onward is the iteration itself, and the join label
        // is placed right after it.
        AbstractInsnNode call;
        for (call = start;
                !(call instanceof MethodInsnNode m)
                        || !m.desc.equals("(Ljava/util/function/Consumer;)V");
                call = call.getNext()) {}

        // Skip the entity iteration when the callback's first slot is Boolean.TRUE
        LabelNode join = new LabelNode();
        MethodNode gate = new MethodNode();
        gate.visitLdcInsn(session + "/" + id + "/start");
        gate.visitInsn(Opcodes.POP);
        // The callback list is moved into the gate, not copied, so it is empty afterwards. It must
        // leave an Object array on the stack; slot 0 is compared by reference, so only the
        // Boolean.TRUE instance itself skips the iteration.
        gate.instructions.add(callback);
        gate.visitInsn(Opcodes.ICONST_0);
        gate.visitInsn(Opcodes.AALOAD);
        gate.visitFieldInsn(Opcodes.GETSTATIC, "java/lang/Boolean", "TRUE", "Ljava/lang/Boolean;");
        gate.instructions.add(new JumpInsnNode(Opcodes.IF_ACMPEQ, join));
        gate.visitLdcInsn(session + "/" + id + "/end");
        gate.visitInsn(Opcodes.POP);
        method.instructions.insertBefore(start, gate.instructions);

        MethodNode end = new MethodNode();
        end.visitLdcInsn(session + "/" + id + "-join/start");
        end.visitInsn(Opcodes.POP);
        end.instructions.add(join);
        // Both paths reach the join with an empty stack, since the iteration call returns void.
        // The locals are this and, in the profiled shape, the profiler in slot 1.
        end.instructions.add(profilerType == null
                ? new FrameNode(Opcodes.F_NEW, 1, new Object[]{owner}, 0, null)
                : new FrameNode(Opcodes.F_NEW, 2, new Object[]{owner, profilerType}, 0, null));
        end.visitLdcInsn(session + "/" + id + "-join/end");
        end.visitInsn(Opcodes.POP);
        method.instructions.insert(call, end.instructions);
    }
}
