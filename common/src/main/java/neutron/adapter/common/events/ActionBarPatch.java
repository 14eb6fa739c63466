/*
 * Finds the bytecode that measures the action-bar message and draws it, and checks every
 * instruction from the width call to the pose pop. It then inserts a call to an event bridge just
 * before the draw. resolve picks a layout from the hook's method symbol and site, and the
 * constructor resolves the calls to expect. sites lists the width calls that match, and apply
 * rewrites the method at one of them. The bridge receives an array holding this, the graphics, the
 * font, the width and the colour. A non-null value in slot 0 afterwards jumps past the vanilla
 * draw to the pose cleanup.
 */
package neutron.adapter.common.events;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.FieldInsnNode;
import neutron.shaded.asm.tree.FrameNode;
import neutron.shaded.asm.tree.IntInsnNode;
import neutron.shaded.asm.tree.JumpInsnNode;
import neutron.shaded.asm.tree.LabelNode;
import neutron.shaded.asm.tree.LdcInsnNode;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.shaded.asm.tree.VarInsnNode;
import neutron.spi.NameResolver;

/** Verifies one whole action-bar text draw sequence and wraps it with an event hook. */
final class ActionBarPatch {
  /**
   * True only for LEGACY, which draws a separate backdrop before the text and passes two ORed ints
   * as the colour.
   */
  private final boolean old;
  private final boolean matrix;
  private final boolean forge;
  /**
   * Set only for Forge, whose draw takes visual-order text instead of the component.
   */
  private final ModernZoomPatch.Call visualOrder;
  private final ModernZoomPatch.Call width;
  private final ModernZoomPatch.Call draw;
  private final ModernZoomPatch.Call backdrop;
  private final ModernZoomPatch.Call pose;
  private final ModernZoomPatch.Call pop;
  private final String owner;
  private final String field;
  private final String descriptor;

  static ActionBarPatch resolve(HookSpec spec, NameResolver names) {
    if (spec.site() != HookSpec.Site.ACTION_BAR
        && spec.site() != HookSpec.Site.ACTION_BAR_EXTRACTION) {
      return null;
    }
    if (spec.site() == HookSpec.Site.ACTION_BAR
        && "net/minecraftforge/client/gui/overlay/ForgeGui#renderRecordOverlay(IIFLnet/minecraft/client/gui/GuiGraphics;)V"
            .equals(spec.methodSymbol())) {
      return new ActionBarPatch(ActionBarLayout.LEGACY, names, true);
    }
    // The site limits which layouts qualify: ACTION_BAR accepts only non-matrix layouts, and
    // ACTION_BAR_EXTRACTION accepts only matrix ones. For example, the EXTRACTOR method symbol
    // under ACTION_BAR finds no layout and throws.
    for (ActionBarLayout layout : ActionBarLayout.values()) {
      if (layout.method().equals(spec.methodSymbol())
          && layout.matrix() == (spec.site() == HookSpec.Site.ACTION_BAR_EXTRACTION)) {
        return new ActionBarPatch(layout, names, false);
      }
    }
    throw new IllegalArgumentException(spec.methodSymbol());
  }

  private ActionBarPatch(ActionBarLayout layout, NameResolver names, boolean forge) {
    this.forge = forge;
    this.old = layout == ActionBarLayout.LEGACY;
    this.matrix = layout.matrix();
    width =
        new ModernZoomPatch.Call(
            names, "net/minecraft/client/gui/Font#width(Lnet/minecraft/network/chat/FormattedText;)I");
    String visual = "Lnet/minecraft/util/FormattedCharSequence;";
    visualOrder =
        forge
            ? new ModernZoomPatch.Call(
                names, "net/minecraft/network/chat/Component#getVisualOrderText()" + visual)
            : null;
    draw =
        new ModernZoomPatch.Call(
            names,
            forge
                ? "net/minecraft/client/gui/GuiGraphics#drawString(Lnet/minecraft/client/gui/Font;"
                    + visual
                    + "III)I"
                : layout.vanillaDraw());
    backdrop =
        old
            ? new ModernZoomPatch.Call(
                names,
                "net/minecraft/client/gui/Gui#drawBackdrop("
                    + "Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/gui/Font;III)V")
            : null;
    pose = new ModernZoomPatch.Call(names, layout.pose());
    // The JOML pop is built from a fixed owner, name and descriptor instead of through the
    // resolver. It returns the stack, which the matcher expects to be popped.
    pop =
        matrix
            ? new ModernZoomPatch.Call("org/joml/Matrix3x2fStack", "popMatrix", "()Lorg/joml/Matrix3x2fStack;")
            : new ModernZoomPatch.Call(names, "com/mojang/blaze3d/vertex/PoseStack#popPose()V");
    // Forge reads the message through its own class, so the GETFIELD owner is ForgeGui, while the
    // name and descriptor still come from the resolved vanilla field.
    owner = forge ? "net/minecraftforge/client/gui/overlay/ForgeGui" : names.owner(layout.message());
    field = names.memberName(layout.message());
    descriptor = names.descriptor(layout.message());
  }

  private boolean message(AbstractInsnNode n) {
    return n instanceof FieldInsnNode f
        && f.getOpcode() == Opcodes.GETFIELD
        && owner.equals(f.owner)
        && field.equals(f.name)
        && descriptor.equals(f.desc);
  }

  /**
   * Labels, line numbers and frames have opcode -1 and are dropped, so every fixed offset in the
   * matchers counts real instructions only.
   */
  private List<AbstractInsnNode> ops(MethodNode m) {
    List<AbstractInsnNode> code = new ArrayList<>();
    Iterator<AbstractInsnNode> iterator = m.instructions.iterator();
    while (iterator.hasNext()) {
      AbstractInsnNode n = iterator.next();
      if (n.getOpcode() >= 0) {
        code.add(n);
      }
    }
    return code;
  }

  private static boolean local(AbstractInsnNode n, int opcode, int slot) {
    return n instanceof VarInsnNode v && v.getOpcode() == opcode && v.var == slot;
  }

  /**
   * Matches the constant -4 pushed as the argument right after the x position.
   */
  private static boolean baseline(AbstractInsnNode n) {
    return n instanceof IntInsnNode i && i.getOpcode() == Opcodes.BIPUSH && i.operand == -4;
  }

  private static final int[] BACKDROP_ARGS =
      new int[] {
        Opcodes.ALOAD,
        Opcodes.ALOAD,
        Opcodes.ALOAD,
        Opcodes.BIPUSH,
        Opcodes.ILOAD,
        Opcodes.LDC,
        Opcodes.ILOAD,
        Opcodes.IOR,
        Opcodes.INVOKEVIRTUAL
      };

  private static final int[] TEXT_ARGS =
      new int[] {
        Opcodes.ALOAD,
        Opcodes.ALOAD,
        Opcodes.ALOAD,
        Opcodes.GETFIELD,
        Opcodes.ILOAD,
        Opcodes.INEG,
        Opcodes.ICONST_2,
        Opcodes.IDIV,
        Opcodes.BIPUSH
      };

  private static boolean sequence(List<AbstractInsnNode> code, int start, int... opcodes) {
    // Windows that run out of range fail here. Each matcher tests sequence before any local check
    // or cast at those offsets, so short-circuiting keeps get and the casts in bounds.
    if (start < 0 || start + opcodes.length > code.size()) {
      return false;
    }
    for (int k = 0; k < opcodes.length; k++) {
      if (code.get(start + k).getOpcode() != opcodes[k]) {
        return false;
      }
    }
    return true;
  }

  private boolean backdropMatches(List<AbstractInsnNode> code, int start, int font, int w) {
    // Expects a backdrop on this, graphics, font, -4, the width and 0xffffff ORed with another
    // int. The LDC cast cannot fail because sequence has already proved the opcode.
    return sequence(code, start, BACKDROP_ARGS)
        && local(code.get(start), Opcodes.ALOAD, 0)
        && local(code.get(start + 1), Opcodes.ALOAD, 1)
        && local(code.get(start + 2), Opcodes.ALOAD, font)
        && baseline(code.get(start + 3))
        && local(code.get(start + 4), Opcodes.ILOAD, w)
        && Integer.valueOf(0xffffff).equals(((LdcInsnNode) code.get(start + 5)).cst)
        && backdrop.matches(code.get(start + 8));
  }

  /**
   * Offsets into the ops list: start is the first draw argument, color up to call are the
   * instructions that compute the colour, and cleanup is the pose load before the pop. frame is
   * the nearest frame above the width call.
   */
  private record Draw(
      int start, int color, int call, int cleanup, int font, int width, FrameNode frame) {}

  private Draw match(List<AbstractInsnNode> code, int measure) {
    if (forge) {
      return forgeMatch(code, measure);
    }
    // measure is the index of the width call. The three instructions before it load the font, this
    // and the message field, and the result is stored to a local.
    if (!width.matches(code.get(measure))
        || !sequence(
            code,
            measure - 3,
            Opcodes.ALOAD,
            Opcodes.ALOAD,
            Opcodes.GETFIELD,
            Opcodes.INVOKEVIRTUAL,
            Opcodes.ISTORE)
        || !local(code.get(measure - 2), Opcodes.ALOAD, 0)
        || !message(code.get(measure - 1))) {
      return null;
    }
    int font = ((VarInsnNode) code.get(measure - 3)).var;
    int w = ((VarInsnNode) code.get(measure + 1)).var;
    // The draw begins right after the width store, which is where apply inserts the hook.
    int start = measure + 2;
    if (old && !backdropMatches(code, start, font, w)) {
      return null;
    }
    int text = start + (old ? BACKDROP_ARGS.length : 0);
    // These instructions load graphics, font and message, compute x as -w/2, then push -4.
    if (!sequence(code, text, TEXT_ARGS)
        || !local(code.get(text), Opcodes.ALOAD, 1)
        || !local(code.get(text + 1), Opcodes.ALOAD, font)
        || !local(code.get(text + 2), Opcodes.ALOAD, 0)
        || !message(code.get(text + 3))
        || !local(code.get(text + 4), Opcodes.ILOAD, w)
        || !baseline(code.get(text + 8))) {
      return null;
    }
    int tail = text + TEXT_ARGS.length;
    // In LEGACY the colour is two ints ORed, so color = tail and call = tail + 3. The other
    // layouts pass the width again and then one colour local, so color = tail + 1 and call = tail
    // + 2.
    boolean tailMatches =
        old
            ? sequence(code, tail, Opcodes.ILOAD, Opcodes.ILOAD, Opcodes.IOR)
            : sequence(code, tail, Opcodes.ILOAD, Opcodes.ILOAD)
                && local(code.get(tail), Opcodes.ILOAD, w);
    if (!tailMatches) {
      return null;
    }
    int color = old ? tail : tail + 1;
    int call = color + (old ? 3 : 1);
    // A non-matrix draw returns an int that a POP at call + 1 drops, so cleanup starts at call +
    // 2. In matrix layouts popMatrix returns the stack, which must be popped at cleanup + 3.
    int cleanup = call + (matrix ? 1 : 2);
    if (!sequence(code, call, Opcodes.INVOKEVIRTUAL)
        || !draw.matches(code.get(call))
        || (!matrix && !sequence(code, call + 1, Opcodes.POP))
        || !sequence(code, cleanup, Opcodes.ALOAD, Opcodes.INVOKEVIRTUAL, Opcodes.INVOKEVIRTUAL)
        || !local(code.get(cleanup), Opcodes.ALOAD, 1)
        || !pose.matches(code.get(cleanup + 1))
        || !pop.matches(code.get(cleanup + 2))
        || (matrix && !sequence(code, cleanup + 3, Opcodes.POP))) {
      return null;
    }
    // The frame nearest above the width call supplies the locals for the join frame, and a site
    // without one is rejected.
    for (AbstractInsnNode n = code.get(measure).getPrevious(); n != null; n = n.getPrevious()) {
      if (n instanceof FrameNode frame) {
        return new Draw(start, color, call, cleanup, font, w, frame);
      }
    }
    return null;
  }

  private boolean forgeFont(AbstractInsnNode n) {
    return n instanceof FieldInsnNode f
        && f.getOpcode() == Opcodes.GETFIELD
        && owner.equals(f.owner)
        && "font".equals(f.name)
        && "Lnet/minecraft/client/gui/Font;".equals(f.desc);
  }

  private static boolean shift(AbstractInsnNode n) {
    return n instanceof IntInsnNode i && i.getOpcode() == Opcodes.BIPUSH && i.operand == 24;
  }

  /**
   * Forge's record overlay calls the backdrop on ForgeGui with the graphics in slot 4. Its colour
   * is a local ORed with an alpha local shifted left by 24, and it disables blending before the
   * pose pop.
   */
  private Draw forgeMatch(List<AbstractInsnNode> code, int measure) {
    if (!width.matches(code.get(measure))) {
      return null;
    }
    if (!sequence(
            code,
            measure - 4,
            Opcodes.ALOAD,
            Opcodes.GETFIELD,
            Opcodes.ALOAD,
            Opcodes.GETFIELD,
            Opcodes.INVOKEVIRTUAL,
            Opcodes.ISTORE)
        || !local(code.get(measure - 4), Opcodes.ALOAD, 0)
        || !forgeFont(code.get(measure - 3))
        || !local(code.get(measure - 2), Opcodes.ALOAD, 0)
        || !message(code.get(measure - 1))) {
      return null;
    }
    int widthSlot = ((VarInsnNode) code.get(measure + 1)).var;
    int start = measure + 2;
    if (!sequence(
            code,
            start,
            Opcodes.ALOAD,
            Opcodes.ALOAD,
            Opcodes.ALOAD,
            Opcodes.GETFIELD,
            Opcodes.BIPUSH,
            Opcodes.ILOAD,
            Opcodes.LDC,
            Opcodes.ILOAD,
            Opcodes.BIPUSH,
            Opcodes.ISHL,
            Opcodes.IOR,
            Opcodes.INVOKEVIRTUAL)
        || !local(code.get(start), Opcodes.ALOAD, 0)
        || !local(code.get(start + 1), Opcodes.ALOAD, 4)
        || !local(code.get(start + 2), Opcodes.ALOAD, 0)
        || !forgeFont(code.get(start + 3))
        || !baseline(code.get(start + 4))
        || !local(code.get(start + 5), Opcodes.ILOAD, widthSlot)
        || !Integer.valueOf(0xffffff).equals(((LdcInsnNode) code.get(start + 6)).cst)
        || !shift(code.get(start + 8))) {
      return null;
    }
    // The backdrop call is owned by ForgeGui, so only its name and descriptor are compared with
    // the vanilla call. backdrop is always set here because Forge always uses LEGACY.
    MethodInsnNode backgroundCall = (MethodInsnNode) code.get(start + 11);
    if (!owner.equals(backgroundCall.owner)
        || !backdrop.name().equals(backgroundCall.name)
        || !backdrop.desc().equals(backgroundCall.desc)) {
      return null;
    }
    int text = start + 12;
    if (!sequence(
            code,
            text,
            Opcodes.ALOAD,
            Opcodes.ALOAD,
            Opcodes.GETFIELD,
            Opcodes.ALOAD,
            Opcodes.GETFIELD,
            Opcodes.INVOKEINTERFACE,
            Opcodes.ILOAD,
            Opcodes.INEG,
            Opcodes.ICONST_2,
            Opcodes.IDIV,
            Opcodes.BIPUSH,
            Opcodes.ILOAD,
            Opcodes.ILOAD,
            Opcodes.BIPUSH,
            Opcodes.ISHL,
            Opcodes.IOR,
            Opcodes.INVOKEVIRTUAL,
            Opcodes.POP,
            Opcodes.INVOKESTATIC,
            Opcodes.ALOAD,
            Opcodes.INVOKEVIRTUAL,
            Opcodes.INVOKEVIRTUAL)
        || !local(code.get(text), Opcodes.ALOAD, 4)
        || !local(code.get(text + 1), Opcodes.ALOAD, 0)
        || !forgeFont(code.get(text + 2))
        || !local(code.get(text + 3), Opcodes.ALOAD, 0)
        || !message(code.get(text + 4))
        || !local(code.get(text + 6), Opcodes.ILOAD, widthSlot)
        || !baseline(code.get(text + 10))
        || !local(code.get(text + 12), Opcodes.ILOAD, ((VarInsnNode) code.get(start + 7)).var)
        || !shift(code.get(text + 13))
        || !draw.matches(code.get(text + 16))
        || !local(code.get(text + 19), Opcodes.ALOAD, 4)
        || !pose.matches(code.get(text + 20))
        || !pop.matches(code.get(text + 21))) {
      return null;
    }
    // text + 5 must be getVisualOrderText, and text + 18 must be RenderSystem.disableBlend.
    MethodInsnNode order = (MethodInsnNode) code.get(text + 5);
    MethodInsnNode cleanup = (MethodInsnNode) code.get(text + 18);
    if (!visualOrder.owner().equals(order.owner)
        || !visualOrder.name().equals(order.name)
        || !visualOrder.desc().equals(order.desc)
        || !"disableBlend".equals(cleanup.name)
        || !"()V".equals(cleanup.desc)
        || !"com/mojang/blaze3d/systems/RenderSystem".equals(cleanup.owner)) {
      return null;
    }
    for (AbstractInsnNode n = code.get(measure).getPrevious(); n != null; n = n.getPrevious()) {
      if (n instanceof FrameNode frame) {
        // Font slot 0 is this, because apply then reads the font field from it. The colour spans
        // text + 11 to text + 15, five instructions computing colour | alpha << 24. cleanup is the
        // disableBlend call, so a skipped draw still disables blending.
        return new Draw(
            start, text + 11, text + 16, text + 18, 0, widthSlot, frame);
      }
    }
    return null;
  }

  /**
   * Every index is tried as a width call, and the width-call nodes found are what apply takes as
   * sites.
   */
  List<AbstractInsnNode> sites(MethodNode method) {
    List<AbstractInsnNode> code = ops(method);
    ArrayList<AbstractInsnNode> sites = new ArrayList<>();
    for (int i = 0; i < code.size(); i++) {
      if (match(code, i) != null) {
        sites.add(code.get(i));
      }
    }
    return sites;
  }

  /**
   * site must come from sites for this method and be applied once. The inserted block sits between
   * the width store and the draw arguments, so the same site no longer matches afterwards.
   */
  void apply(MethodNode method, AbstractInsnNode site, String session) {
    List<AbstractInsnNode> code = ops(method);
    Draw target = match(code, code.indexOf(site));
    LabelNode skip = new LabelNode();
    MethodNode out = new MethodNode();
    marker(out, session, "start");
    // observe receives the session, the fixed name and a six-slot array, and slot 0 stays null for
    // the bridge to fill.
    out.visitLdcInsn(session);
    out.visitLdcInsn("action-bar");
    out.visitIntInsn(Opcodes.BIPUSH, 6);
    out.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
    // Entries are this, graphics, font and width. For Forge the font entry is this, followed by a
    // read of its font field.
    int[] slots = {0, forge ? 4 : 1, target.font, target.width};
    for (int k = 0; k < 5; k++) {
      out.visitInsn(Opcodes.DUP);
      out.visitInsn(Opcodes.ICONST_1 + k);
      if (k < 4) {
        out.visitVarInsn(k == 3 ? Opcodes.ILOAD : Opcodes.ALOAD, slots[k]);
        if (forge && k == 2) {
          out.visitFieldInsn(Opcodes.GETFIELD, owner, "font", "Lnet/minecraft/client/gui/Font;");
        }
      } else {
        // The colour expression is copied, so the bridge sees the same int the draw would use,
        // boxed like the width through Integer.valueOf.
        for (int p = target.color; p < target.call; p++) {
          out.instructions.add(code.get(p).clone(null));
        }
      }
      if (k >= 3) {
        out.visitMethodInsn(
            Opcodes.INVOKESTATIC, "java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;", false);
      }
      out.visitInsn(Opcodes.AASTORE);
    }
    // DUP_X2 tucks a copy of the array under the two strings, so it survives the void observe call
    // and its index 0 can be read.
    out.visitInsn(Opcodes.DUP_X2);
    out.visitMethodInsn(
        Opcodes.INVOKESTATIC,
        "neutron/bridge/ModernEventBridgeV1",
        "observe",
        "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)V",
        false);
    // A non-null value left at index 0 by the bridge skips the vanilla draw.
    out.visitInsn(Opcodes.ICONST_0);
    out.visitInsn(Opcodes.AALOAD);
    out.instructions.add(new JumpInsnNode(Opcodes.IFNONNULL, skip));
    marker(out, session, "end");
    // The hook runs after the width is stored and before any draw argument is pushed.
    method.instructions.insertBefore(code.get(target.start), out.instructions);
    MethodNode join = new MethodNode();
    marker(join, session, "start");
    // The skip target sits just before the cleanup, so a skipped draw also skips its argument
    // pushes and any result POP.
    join.instructions.add(skip);
    // A jump target needs a frame, so the matched frame's locals are restated with an empty stack.
    join.instructions.add(
        new FrameNode(Opcodes.F_NEW, target.frame.local.size(), target.frame.local.toArray(), 0, null));
    marker(join, session, "end");
    method.instructions.insertBefore(code.get(target.cleanup), join.instructions);
  }

  /**
   * Tags each edge of inserted code with a session/actionbar/start or end string that is pushed
   * and immediately popped, leaving the stack unchanged.
   */
  private static void marker(MethodNode m, String session, String edge) {
    m.visitLdcInsn(session + "/actionbar/" + edge);
    m.visitInsn(Opcodes.POP);
  }
}
