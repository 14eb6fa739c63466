/*
 * Inserts a gate at the start of a chat mouse handler. The gate reports this and the handler's
 * arguments to ModernEventBridgeV1.observe under the event chat-mouse, and returns early when the
 * callback fills slot 0 of the array. The method must be an instance method returning void whose
 * first parameter is a long. Its second parameter is either an object or an int, and the record
 * flag records which.
 */
package neutron.adapter.common.events;

import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;
import neutron.shaded.asm.tree.FrameNode;
import neutron.shaded.asm.tree.JumpInsnNode;
import neutron.shaded.asm.tree.LabelNode;
import neutron.shaded.asm.tree.MethodNode;

final class ChatMouseGate {
  static void apply(MethodNode method, String owner, String session) {
    Type[] arguments = Type.getArgumentTypes(method.desc);
    boolean record = arguments[1].getSort() == Type.OBJECT;
    MethodNode gate = new MethodNode();
    gate.visitLdcInsn(session + "/chat-mouse/start");
    gate.visitInsn(Opcodes.POP);
    gate.visitLdcInsn(session);
    gate.visitLdcInsn("chat-mouse");
    gate.visitInsn(Opcodes.ICONST_5);
    gate.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
    // Slot 0 stays null from ANEWARRAY. Slots 1 to 4 get this, the boxed long from locals 1 and 2,
    // the value in local 3 (the object as it is, or a boxed int), and the boxed int in local 4.
    for (int i = 1; i <= 4; i++) {
      gate.visitInsn(Opcodes.DUP);
      gate.visitInsn(Opcodes.ICONST_0 + i);
      if (i == 1) {
        gate.visitVarInsn(Opcodes.ALOAD, 0);
      } else if (i == 2) {
        gate.visitVarInsn(Opcodes.LLOAD, 1);
        gate.visitMethodInsn(
                Opcodes.INVOKESTATIC, "java/lang/Long", "valueOf", "(J)Ljava/lang/Long;", false);
      } else if (i == 3 && record) {
        gate.visitVarInsn(Opcodes.ALOAD, 3);
      } else {
        gate.visitVarInsn(Opcodes.ILOAD, i);
        gate.visitMethodInsn(
                Opcodes.INVOKESTATIC, "java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;", false);
      }
      gate.visitInsn(Opcodes.AASTORE);
    }
    // DUP_X2 tucks a copy of the array under the session and event name, giving observe its three
    // arguments and leaving one array reference to read back.
    gate.visitInsn(Opcodes.DUP_X2);
    gate.visitMethodInsn(
            Opcodes.INVOKESTATIC,
            "neutron/bridge/ModernEventBridgeV1",
            "observe",
            "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)V",
            false);
    gate.visitInsn(Opcodes.ICONST_0);
    gate.visitInsn(Opcodes.AALOAD);
    // The original handler only runs while slot 0 is still null.
    LabelNode vanilla = new LabelNode();
    gate.instructions.add(new JumpInsnNode(Opcodes.IFNULL, vanilla));
    gate.visitInsn(Opcodes.RETURN);
    gate.instructions.add(vanilla);
    // The frame at the vanilla label must match the locals at method entry with an empty stack:
    // this, the long, then either the object and one int, or three ints.
    Object[] locals =
            record
                    ? new Object[] {owner, Opcodes.LONG, arguments[1].getInternalName(), Opcodes.INTEGER}
                    : new Object[] {owner, Opcodes.LONG, Opcodes.INTEGER, Opcodes.INTEGER, Opcodes.INTEGER};
    gate.instructions.add(new FrameNode(Opcodes.F_NEW, locals.length, locals, 0, null));
    gate.visitLdcInsn(session + "/chat-mouse/end");
    gate.visitInsn(Opcodes.POP);
    // insert without an anchor puts the gate before the first instruction, so it runs before the
    // original body.
    method.instructions.insert(gate.instructions);
  }
}
