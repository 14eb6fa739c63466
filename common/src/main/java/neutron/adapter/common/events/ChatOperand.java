/*
 * Builds an instruction list that takes the primitive on top of the stack, passes it boxed in a
 * one-element array to ModernEventBridgeV1.observe, and leaves the handler's slot 0 value unboxed
 * in its place. CHAT_SCALE works on a double, CHAT_SLIDE on a float, and every other site on an
 * int.
 */
package neutron.adapter.common.events;

import neutron.shaded.asm.Type;
import neutron.shaded.asm.commons.InstructionAdapter;
import neutron.shaded.asm.tree.InsnList;
import neutron.shaded.asm.tree.MethodNode;

final class ChatOperand {
  static InsnList callback(String session, String event, HookSpec.Site site) {
    MethodNode node = new MethodNode();
    InstructionAdapter out = new InstructionAdapter(node);
    Type object = Type.getType(Object.class);
    boolean wide = site == HookSpec.Site.CHAT_SCALE;
    Type primitive =
            wide
                    ? Type.DOUBLE_TYPE
                    : site == HookSpec.Site.CHAT_SLIDE ? Type.FLOAT_TYPE : Type.INT_TYPE;
    Type boxed =
            wide
                    ? Type.getType(Double.class)
                    : site == HookSpec.Site.CHAT_SLIDE
                            ? Type.getType(Float.class)
                            : Type.getType(Integer.class);
    String wrapper = boxed.getInternalName();
    out.aconst(session);
    out.aconst(event);
    // The value sits under the two pushed strings. dup2_x1 (dup2_x2 for the two-slot double)
    // copies the strings beneath it, and pop2 drops the originals, so [v, s, e] becomes [s, e, v].
    if (wide) {
      out.dup2X2();
    } else {
      out.dup2X1();
    }
    out.pop2();
    out.invokestatic(wrapper, "valueOf", Type.getMethodDescriptor(boxed, primitive), false);
    // dupX1, swap, 0, swap turn [boxed, arr] into [arr, arr, 0, boxed], so AASTORE puts the boxed
    // value in slot 0 and leaves one array.
    out.iconst(1);
    out.newarray(object);
    out.dupX1();
    out.swap();
    out.iconst(0);
    out.swap();
    out.astore(object);
    out.dupX2();
    out.invokestatic(
            "neutron/bridge/ModernEventBridgeV1",
            "observe",
            "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)V",
            false);
    out.iconst(0);
    out.aload(object);
    // The handler must leave an instance of the same wrapper in slot 0; any other type fails the
    // cast, and null fails the unboxing call. The unbox method name is built from the primitive's
    // class name, for example intValue.
    out.checkcast(Type.getObjectType(wrapper));
    out.invokevirtual(
            wrapper, primitive.getClassName() + "Value", Type.getMethodDescriptor(primitive), false);
    return node.instructions;
  }
}
