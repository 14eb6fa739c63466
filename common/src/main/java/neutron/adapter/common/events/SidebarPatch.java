/*
 * Inserts a gate at the very start of a void method. The gate reports one argument to the event
 * bridge and returns early when the handler leaves a non-null verdict in element 0; otherwise the
 * original body runs. The short overload patches the sidebar form with no overlay check.
 */
package neutron.adapter.common.events;

import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;
import neutron.shaded.asm.tree.FrameNode;
import neutron.shaded.asm.tree.JumpInsnNode;
import neutron.shaded.asm.tree.LabelNode;
import neutron.shaded.asm.tree.MethodNode;

final class SidebarPatch {
  static void apply(MethodNode method, String owner, String session) {
    apply(method, owner, session, false, false);
  }

  /**
   * systemChat switches the marker, the event name, the reported slot and the frame type of slot
   * 2. overlayFlag adds a check that skips the event entirely when the int in slot 2 is non-zero.
   */
  static void apply(MethodNode method, String owner, String session,
                    boolean systemChat, boolean overlayFlag) {
    var marker = session + (systemChat ? "/systemChat" : "/sidebar");
    var vanilla = new LabelNode();
    var gate = new MethodNode();
    gate.visitLdcInsn(marker + "/start");
    gate.visitInsn(Opcodes.POP);
    if (overlayFlag) {
      gate.visitVarInsn(Opcodes.ILOAD, 2);
      gate.instructions.add(new JumpInsnNode(Opcodes.IFNE, vanilla));
    }
    gate.visitLdcInsn(session);
    gate.visitLdcInsn(systemChat ? "hypixel.systemChat" : "scoreboard-sidebar");
    // A two-element array: index 1 carries the reported argument and index 0 stays null for the
    // verdict.
    gate.visitInsn(Opcodes.ICONST_2);
    gate.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
    gate.visitInsn(Opcodes.DUP);
    gate.visitInsn(Opcodes.ICONST_1);
    gate.visitVarInsn(Opcodes.ALOAD, systemChat ? 1 : 2);
    gate.visitInsn(Opcodes.AASTORE);
    // Keep the argument array below the call so slot 0 can be read back as the handler's verdict.
    gate.visitInsn(Opcodes.DUP_X2);
    gate.visitMethodInsn(Opcodes.INVOKESTATIC, "neutron/bridge/ModernEventBridgeV1", "observe",
        "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)V", false);
    gate.visitInsn(Opcodes.ICONST_0);
    gate.visitInsn(Opcodes.AALOAD);
    gate.instructions.add(new JumpInsnNode(Opcodes.IFNULL, vanilla));
    gate.visitInsn(Opcodes.RETURN);
    gate.instructions.add(vanilla);
    var args = Type.getArgumentTypes(method.desc);
    // The frame after the vanilla label lists this and two parameter slots. In the systemChat form
    // slot 2 is declared int, matching the ILOAD above, and args[1] is never read.
    Object[] locals = {owner, args[0].getInternalName(),
        systemChat ? Opcodes.INTEGER : args[1].getInternalName()};
    gate.instructions.add(new FrameNode(Opcodes.F_NEW, locals.length, locals, 0, null));
    gate.visitLdcInsn(marker + "/end");
    gate.visitInsn(Opcodes.POP);
    // insert with no anchor places the gate before the method's first instruction.
    method.instructions.insert(gate.instructions);
  }
}
