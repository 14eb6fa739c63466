/*
 * Targets two chat draw calls, CHAT_SHADOW on drawString and CHAT_BACKGROUND on fill, and routes
 * an int operand of each through ChatOperand.callback. resolve maps the site to the call's owner,
 * name and descriptor through NameResolver. sites finds the matching calls in a method, and apply
 * inserts the callback before each one. restoreShadow turns retargeted shadow calls back to the
 * original overload.
 */
package neutron.adapter.common.events;

import java.util.ArrayList;
import java.util.List;

import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.InsnList;
import neutron.shaded.asm.tree.InsnNode;
import neutron.shaded.asm.tree.LdcInsnNode;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.spi.NameResolver;

/**
 * alternate and alternateDesc are set only for CHAT_SHADOW and name the drawString overload that
 * takes an extra boolean; whether they are set decides which behaviour sites and apply follow.
 */
record ChatDrawPatch(
        String owner,
        String name,
        String descriptor,
        String alternate,
        String alternateDesc) {
  private static final String GRAPHICS = "net/minecraft/client/gui/GuiGraphics";
  private static final String ACCESS =
          "net/minecraft/client/gui/components/ChatComponent$ChatGraphicsAccess";
  private static final String DRAW =
          GRAPHICS + "#drawString(Lnet/minecraft/client/gui/Font;"
                  + "Lnet/minecraft/util/FormattedCharSequence;III";

  static ChatDrawPatch resolve(HookSpec spec, NameResolver names) {
    String symbol;
    String alternate = null;
    if (spec.site() == HookSpec.Site.CHAT_SHADOW) {
      symbol = DRAW + ")I";
      alternate = DRAW + "Z)I";
    } else if (spec.site() == HookSpec.Site.CHAT_BACKGROUND) {
      // A hooked lambda draws through the ChatGraphicsAccess interface; any other method calls
      // GuiGraphics directly.
      symbol = (spec.methodSymbol().contains("#lambda$") ? ACCESS : GRAPHICS) + "#fill(IIIII)V";
    } else {
      return null;
    }
    return new ChatDrawPatch(
            names.owner(symbol),
            names.memberName(symbol),
            names.descriptor(symbol),
            alternate == null ? null : names.memberName(alternate),
            alternate == null ? null : names.descriptor(alternate));
  }

  List<AbstractInsnNode> sites(MethodNode method) {
    ArrayList<AbstractInsnNode> matches = new ArrayList<>();
    for (AbstractInsnNode node : method.instructions) {
      // Shadow sites accept every matching call. Background sites accept only interface calls, or
      // calls whose preceding instruction, as found by HookPatch.precedingInstruction, is an ISHL.
      if (node instanceof MethodInsnNode call
              && call.owner.equals(owner)
              && call.name.equals(name)
              && call.desc.equals(descriptor)
              && (alternate != null
                      || call.getOpcode() == Opcodes.INVOKEINTERFACE
                      || HookPatch.precedingInstruction(call).getOpcode() == Opcodes.ISHL)) {
        matches.add(call);
      }
    }
    return matches;
  }

  void apply(MethodNode method, AbstractInsnNode site, String session, String id) {
    InsnList code = new InsnList();
    if (alternate != null) {
      code.add(new LdcInsnNode(session + "/" + id + "/start"));
      code.add(new InsnNode(Opcodes.POP));
      // Extra boolean argument for the shadowed drawString overload.
      code.add(new InsnNode(Opcodes.ICONST_1));
      // The call is retargeted to the overload with the extra boolean, and the ICONST_1 just
      // pushed supplies that boolean.
      MethodInsnNode call = (MethodInsnNode) site;
      call.name = alternate;
      call.desc = alternateDesc;
    }
    // The callback boxes the int on top of the stack and replaces it. For shadow sites that int is
    // the pushed 1, so the handler decides the boolean passed. For background sites it is the last
    // argument of fill.
    code.add(ChatOperand.callback(session, id, HookSpec.Site.CHAT_BACKGROUND));
    if (alternate != null) {
      // The end marker sits directly before the retargeted call, which is the pattern
      // restoreShadow looks for.
      code.add(new LdcInsnNode(session + "/" + id + "/end"));
      code.add(new InsnNode(Opcodes.POP));
    }
    method.instructions.insertBefore(site, code);
  }

  void restoreShadow(MethodNode method, String session, String id) {
    for (AbstractInsnNode node : method.instructions) {
      // Only an end-marker LDC for this session and id, followed by a POP and then a call to the
      // alternate overload, is matched; every other instruction is skipped.
      if (!(node instanceof LdcInsnNode mark)
              || !(session + "/" + id + "/end").equals(mark.cst)
              || !(HookPatch.nextInstruction(mark) instanceof InsnNode pop)
              || pop.getOpcode() != Opcodes.POP
              || !(HookPatch.nextInstruction(pop) instanceof MethodInsnNode call)
              || !(call.owner.equals(owner)
                      && call.name.equals(alternate)
                      && call.desc.equals(alternateDesc))) {
        continue;
      }
      // Renaming in place keeps the same instruction node and puts back the original name and
      // descriptor.
      call.name = name;
      call.desc = descriptor;
    }
    ReticlePatch.remove(method, session, id);
  }
}
