/*
 * Injects bytecode that passes a camera look value through ModernEventBridgeV1.observe and puts
 * back whatever the handler leaves in slot 0 of the argument array. handles tells whether a site
 * belongs to this patch, sites picks the insertion points for it, and apply inserts one block
 * before each chosen instruction. For LOOK_TURN the block can also stop the method by returning
 * early.
 */
package neutron.adapter.common.events;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;
import neutron.shaded.asm.commons.InstructionAdapter;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.FrameNode;
import neutron.shaded.asm.tree.JumpInsnNode;
import neutron.shaded.asm.tree.LabelNode;
import neutron.shaded.asm.tree.MethodNode;

final class CameraLookPatch {
  static boolean handles(HookSpec.Site site) {
    return site == HookSpec.Site.LOOK_MODE || site == HookSpec.Site.LOOK_TURN
            || site == HookSpec.Site.LOOK_YAW || site == HookSpec.Site.LOOK_PITCH;
  }

  /**
   * LOOK_TURN hooks once at method entry. LOOK_MODE hooks every ARETURN, so the returned reference
   * is on the stack. The yaw and pitch sites insert before the instruction after each read the
   * predicate accepts, so the block sees the value just read.
   */
  static List<AbstractInsnNode> sites(MethodNode method,
          HookSpec.Site site, Predicate<AbstractInsnNode> read) {
    if (site == HookSpec.Site.LOOK_TURN) {
      return List.of(method.instructions.getFirst());
    }
    ArrayList<AbstractInsnNode> sites = new ArrayList<>();
    for (AbstractInsnNode node : method.instructions) {
      if (site == HookSpec.Site.LOOK_MODE) {
        if (node.getOpcode() == Opcodes.ARETURN) {
          sites.add(node);
        }
      } else if (read.test(node)) {
        sites.add(node.getNext());
      }
    }
    return sites;
  }

  static void apply(HookPatch.Edit edit, String session) {
    HookSpec spec = edit.patch().spec();
    Type object = Type.getType(Object.class);
    for (AbstractInsnNode site : edit.sites()) {
      MethodNode code = new MethodNode();
      InstructionAdapter out = new InstructionAdapter(code);
      String marker = session + "/" + spec.id();
      // The constant is pushed and dropped at once, so it does nothing at runtime; it only marks
      // the start of the injected block with session/id in the bytecode.
      out.aconst(marker + "/start");
      out.pop();
      boolean turn = spec.site() == HookSpec.Site.LOOK_TURN;
      boolean mode = spec.site() == HookSpec.Site.LOOK_MODE;
      if (turn) {
        out.getstatic("java/lang/Boolean", "FALSE", "Ljava/lang/Boolean;");
      } else if (!mode) {
        out.invokestatic("java/lang/Float", "valueOf", "(F)Ljava/lang/Float;", false);
      }
      // Builds an Object[] with the value on top of the stack in slot 0: Boolean.FALSE plus three
      // more slots for LOOK_TURN, otherwise the boxed float or the return reference. The
      // dup_x1/swap steps take the stack [v, arr] to [arr, arr, 0, v], so AASTORE leaves only the
      // array.
      out.iconst(turn ? 4 : 1);
      out.newarray(object);
      out.dupX1();
      out.swap();
      out.iconst(0);
      out.swap();
      out.astore(object);
      if (turn) {
        // Slots 1 to 3 get this and the two double parameters; a double takes two local slots, so
        // the second one is at slot 3. This assumes an instance method that takes two doubles.
        for (int i = 1; i <= 3; i++) {
          out.dup();
          out.iconst(i);
          if (i == 1) {
            out.load(0, object);
          } else {
            out.load(i == 2 ? 1 : 3, Type.DOUBLE_TYPE);
            out.invokestatic("java/lang/Double", "valueOf", "(D)Ljava/lang/Double;", false);
          }
          out.astore(object);
        }
      }
      // The swaps turn [arr, arr] into [arr, session, id, arr], which matches observe(String,
      // String, Object[]) and keeps one array reference to read slot 0 back afterwards.
      out.dup();
      out.aconst(session);
      out.swap();
      out.aconst(spec.id());
      out.swap();
      out.invokestatic(
              "neutron/bridge/ModernEventBridgeV1",
              "observe",
              "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)V",
              false);
      out.iconst(0);
      out.aload(object);
      if (turn) {
        out.checkcast(Type.getType(Boolean.class));
        out.invokevirtual("java/lang/Boolean", "booleanValue", "()Z", false);
        // If the handler stored Boolean.TRUE in slot 0, the method returns before its body runs;
        // FALSE falls through to resume.
        LabelNode resume = new LabelNode();
        code.instructions.add(new JumpInsnNode(Opcodes.IFEQ, resume));
        out.areturn(Type.VOID_TYPE);
        code.instructions.add(resume);
        // resume is a jump target, so it needs a stack map frame; the frame lists this and the two
        // doubles with an empty stack, the state at method entry.
        code.instructions.add(new FrameNode(Opcodes.F_NEW, 3,
                new Object[] {edit.owner(), Opcodes.DOUBLE, Opcodes.DOUBLE}, 0, null));
      } else if (mode) {
        // Casting back to the method's declared return type lets the following ARETURN still
        // verify.
        out.checkcast(Type.getReturnType(edit.method().desc));
      } else {
        // Unboxing puts the handler's value in place of the float that was read; a null or a
        // non-Float in slot 0 throws at runtime.
        out.checkcast(Type.getType(Float.class));
        out.invokevirtual("java/lang/Float", "floatValue", "()F", false);
      }
      out.aconst(marker + "/end");
      out.pop();
      edit.method().instructions.insertBefore(site, code.instructions);
    }
  }
}
