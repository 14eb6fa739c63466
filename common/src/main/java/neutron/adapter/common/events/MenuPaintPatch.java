/*
 * Rewrites each listed call site in a method so that, just before the call, its arguments and
 * drawing context are packed into an Object array and passed to ModernEventBridgeV1.observe. If
 * the observer writes a non-null value into slot 0 of that array, the original call is skipped;
 * otherwise it runs unchanged. apply drives the rewrite for each site, frame prepares the verifier
 * state that the two injected join points declare, putLocal fills array slots, and marker brackets
 * each injected block. Sites are matched to paint.parts() by their position in the list, so both
 * must share one order.
 */
package neutron.adapter.common.events;

import java.util.ArrayList;
import java.util.List;

import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;
import neutron.shaded.asm.commons.AnalyzerAdapter;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.FrameNode;
import neutron.shaded.asm.tree.JumpInsnNode;
import neutron.shaded.asm.tree.LabelNode;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.spi.port.MenuStyleAccess;

final class MenuPaintPatch {
    static void apply(MethodNode method, String owner, String session, HookSpec spec, List<AbstractInsnNode> sites) {
        var paint = (ModernMenuStyle.Paint) spec.observer();
        for (var item = 0; item < sites.size(); item++) {
            var site = (MethodInsnNode) sites.get(item);
            // Every site must be a MethodInsnNode. A fresh AnalyzerAdapter replays the method from
            // its first instruction up to the site, so the recorded frames include code already
            // inserted for earlier sites.
            var state = new AnalyzerAdapter(owner, method.access, method.name, method.desc, null);
            for (AbstractInsnNode node = method.instructions.getFirst(); node != site; node = node.getNext()) {
                node.accept(state);
            }
            var locals = frame(state.locals);
            var operands = frame(state.stack);
            site.accept(state);
            var result = frame(state.stack);

            var before = new MethodNode();
            marker(before, session, spec.id(), "start");
            var args = Type.getArgumentTypes(site.desc);
            var slots = new int[args.length];
            // Arguments are popped last-first into fresh locals starting at maxLocals, and a long
            // or double takes two slots. Example: for (IJI) with maxLocals 5, the last int goes to
            // 5, the long to 6-7 and the first int to 8.
            var next = method.maxLocals;
            for (var i = args.length - 1; i >= 0; i--) {
                slots[i] = next;
                before.visitVarInsn(args[i].getOpcode(Opcodes.ISTORE), next);
                next += args[i].getSize();
            }
            var label = paint.parts()[item] == MenuStyleAccess.Part.LABEL;
            // For a LABEL part the graphics object is the method's own first parameter (slot 0
            // when static, 1 otherwise). For other parts the call's receiver, now on top of the
            // stack, is duplicated into a new local.
            var graphics = (method.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
            if (!label) {
                graphics = next++;
                before.visitInsn(Opcodes.DUP);
                before.visitVarInsn(Opcodes.ASTORE, graphics);
            }
            method.maxLocals = next;
            for (var i = 0; i < args.length; i++) {
                before.visitVarInsn(args[i].getOpcode(Opcodes.ILOAD), slots[i]);
            }
            before.visitLdcInsn(session);
            before.visitLdcInsn(spec.id());
            // Array layout read by observers: 0 is the skip flag, 1 the enclosing instance (left
            // null in static methods), 2 graphics, 3 the part name, and 4 onward the boxed int
            // arguments picked by paint.coords(), so at most four coordinates fit.
            before.visitIntInsn(Opcodes.BIPUSH, 8);
            before.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
            var isStatic = (method.access & Opcodes.ACC_STATIC) != 0;
            if (!isStatic) putLocal(before, 1, Opcodes.ALOAD, 0);
            putLocal(before, 2, Opcodes.ALOAD, graphics);
            before.visitInsn(Opcodes.DUP);
            before.visitInsn(Opcodes.ICONST_3);
            before.visitLdcInsn(paint.parts()[item].name());
            before.visitInsn(Opcodes.AASTORE);
            for (var i = 0; i < paint.coords().length; i++) putLocal(before, 4 + i, Opcodes.ILOAD, slots[paint.coords()[i]]);
            // keep a copy of the argument array below session and id so its slot 0 can be read after the call
            before.visitInsn(Opcodes.DUP_X2);
            before.visitMethodInsn(Opcodes.INVOKESTATIC, "neutron/bridge/ModernEventBridgeV1", "observe",
                    "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)V", false);
            // The stack now holds the receiver, the reloaded arguments and the array copy, and the
            // array's slot 0 decides between skipping and running the call.
            before.visitInsn(Opcodes.ICONST_0);
            before.visitInsn(Opcodes.AALOAD);
            var vanilla = new LabelNode();
            var done = new LabelNode();
            before.instructions.add(new JumpInsnNode(Opcodes.IFNULL, vanilla));
            // The skip path pops the arguments and then the receiver before jumping past the call
            // to done.
            for (var i = args.length - 1; i >= 0; i--) {
                before.visitInsn(args[i].getSize() == 2 ? Opcodes.POP2 : Opcodes.POP);
            }
            before.visitInsn(Opcodes.POP);
            before.instructions.add(new JumpInsnNode(Opcodes.GOTO, done));
            // The vanilla label is reached only by the IFNULL jump, so it declares the locals and
            // operand stack recorded just before the call.
            join(before, vanilla, locals, operands);
            marker(before, session, spec.id(), "end");
            method.instructions.insertBefore(site, before.instructions);
            var after = new MethodNode();
            marker(after, session, spec.id(), "start");
            // done sits right after the call and carries the post-call frame, where the skip path
            // and the normal path meet.
            join(after, done, locals, result);
            marker(after, session, spec.id(), "end");
            method.instructions.insert(site, after.instructions);
        }
    }


    /**
     * Stores one local into the array on top of the stack at the given index, boxing ints through
     * Integer.valueOf. The leading DUP leaves the array on the stack for the next store.
     */
    private static void putLocal(MethodNode method, int index, int opcode, int local) {
        method.visitInsn(Opcodes.DUP);
        method.visitIntInsn(Opcodes.BIPUSH, index);
        method.visitVarInsn(opcode, local);
        if (opcode == Opcodes.ILOAD) method.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Integer", "valueOf",
                "(I)Ljava/lang/Integer;", false);
        method.visitInsn(Opcodes.AASTORE);
    }


    /**
     * AnalyzerAdapter lists a long or double as two entries, but an expanded FrameNode wants one,
     * so the entry after LONG or DOUBLE is dropped. Example: [I, LONG, TOP, String] becomes [I,
     * LONG, String].
     */
    private static Object[] frame(List<Object> values) {
        var result = new ArrayList<Object>();
        for (var i = 0; i < values.size(); i++) {
            var value = values.get(i);
            result.add(value);
            if (value.equals(Opcodes.LONG) || value.equals(Opcodes.DOUBLE)) i++;
        }
        return result.toArray();
    }


    private static void join(MethodNode method, LabelNode label, Object[] locals, Object[] stack) {
        method.instructions.add(label);
        method.instructions.add(new FrameNode(Opcodes.F_NEW, locals.length, locals, stack.length, stack));
    }


    /**
     * Pushes and pops a constant "session/id/suffix" string. This leaves the stack and behaviour
     * unchanged but makes the start and end of each injected block recognizable in the bytecode.
     */
    private static void marker(MethodNode method, String session, String id, String suffix) {
        method.visitLdcInsn(session + "/" + id + "/" + suffix);
        method.visitInsn(Opcodes.POP);
    }
}
