/*
 * Finds the points in a block-outline rendering method where the outline is about to be drawn, and
 * inserts before each one a call to the event bridge that can cancel the draw. The constructor
 * resolves which draw call to look for and picks one of several method shapes from the symbol.
 * sites() looks for either a guard branch or a mixin callback gate, followed by a tail that draws
 * exactly the expected passes. For some matches it records stack map frames in two identity maps.
 * apply() must then run on the same instance for each returned site, because it reads those maps
 * to rebuild the frame after its inserted branch.
 */
package neutron.adapter.common.events;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.FrameNode;
import neutron.shaded.asm.tree.JumpInsnNode;
import neutron.shaded.asm.tree.LabelNode;
import neutron.shaded.asm.tree.LookupSwitchInsnNode;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.shaded.asm.tree.TableSwitchInsnNode;
import neutron.shaded.asm.tree.VarInsnNode;
import neutron.spi.NameResolver;

final class SelectionPatch {
  private static final int ALOAD = 25, ILOAD = 21, ASTORE = 58, RETURN = 177, POP = 87, DLOAD = 24,
      IF_I_CMPEQ = 159, IF_I_CMPNE = 160, IFEQ = 153, IFNONNULL = 199, IFNULL = 198, GOTO = 167,
      INVOKEVIRTUAL = 182, INVOKESTATIC = 184, INVOKEINTERFACE = 185;
  /**
   * Selects which method shape is matched; first and camera may both be false, and handler naming
   * treats either of them alike.
   */
  private final boolean first, camera, collector;
  private final String owner, draw, descriptor, fabricHandler;
  /**
   * The conditional and unconditional jumps, in order, that a matching draw tail must contain;
   * empty for the first shape, whose tail has no jumps at all.
   */
  private final int[] expectedBranches;
  /**
   * Keyed by identity because instruction nodes have no value equality; sites() fills both maps
   * and apply() reads them for the same site nodes.
   */
  private final Map<AbstractInsnNode, List<Object>> continuationFrames = new IdentityHashMap<>();
  private final Map<AbstractInsnNode, List<Object>> continuationStacks = new IdentityHashMap<>();

  SelectionPatch(String symbol, NameResolver names) {
    var call = SelectionBindings.drawMethod(symbol);
    owner = names.owner(call);
    draw = names.memberName(call);
    descriptor = names.descriptor(call);
    first = symbol.contains("#renderHitOutline");
    camera = symbol.contains("(Lnet/minecraft/client/Camera;");
    collector = symbol.contains("#submitBlockOutline");
    // Example: a symbol with neither flag that contains /state/level/ yields the
    // beforeRenderBlockOutline suffix, which a mixin handler name must end with.
    var handler = !first && !camera
        ? symbol.contains("/state/level/") ? "beforeRenderBlockOutline" : "beforeDrawBlockOutline"
        : "onDrawBlockOutline";
    fabricHandler = "$fabric-rendering-v1$" + handler;
    // The seven-jump sequence is expected only for collector methods, and only when the resolver
    // knows useImprovedTransparency.
    expectedBranches = first ? new int[0]
        : collector && names.has("net/minecraft/client/renderer/GameRenderer#useImprovedTransparency()Z")
        ? new int[] {IFEQ, IFEQ, GOTO, IFEQ, GOTO, IFEQ, GOTO}
        : new int[] {IFEQ, IFEQ, GOTO};
  }

  /**
   * Skips labels, line numbers and frames, whose getOpcode() is negative in ASM, and returns the
   * next real instruction, or null at the end of the list.
   */
  private static AbstractInsnNode op(AbstractInsnNode n) {
    while (n != null && n.getOpcode() < 0) n = n.getNext();
    return n;
  }

  /**
   * True when candidate is the vanilla descriptor with one extra float parameter: for vanilla
   * (LA;)V the accepted candidate is (LA;F)V. Always false outside the camera shape.
   */
  boolean forgeCameraDescriptor(String candidate, String vanilla) {
    return camera && candidate.equals(
        vanilla.substring(0, vanilla.length() - 2) + "F)V");
  }

  /**
   * Matches an IFEQ fed directly by the static onDrawHighlight hook; this is the guard for camera
   * methods whose descriptor ends in ZF)V.
   */
  private static boolean forgeHighlightGate(JumpInsnNode branch) {
    return branch.getOpcode() == IFEQ && previousOp(branch) instanceof MethodInsnNode call && call.getOpcode() == INVOKESTATIC
        && call.owner.equals("net/minecraftforge/client/ForgeHooksClient")
        && call.name.equals("onDrawHighlight")
        && call.desc.equals("(Lnet/minecraft/client/renderer/LevelRenderer;Lnet/minecraft/client/Camera;Lnet/minecraft/world/phys/HitResult;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;)Z");
  }

  List<AbstractInsnNode> sites(MethodNode method) {
    // Static methods and methods with exception handlers are never matched; an empty list means
    // the method is left unpatched.
    if (!method.tryCatchBlocks.isEmpty() || (method.access & Opcodes.ACC_STATIC) != 0) return List.of();
    if (first) {
      var start = op(method.instructions.getFirst());
      // In the first shape the whole body must be a single static draw call with no jumps; the
      // only other accepted form is a mixin callback gate at the start.
      if (drawsOnlyExpectedPasses(start)) return List.of(start);
      var accepted = afterFabricOutlineGate(start);
      return accepted == null ? List.of() : List.of(accepted);
    }
    // The early-exit guard is a reference null test for collector methods and an int equality test
    // otherwise.
    var branch = collector ? IFNONNULL : IF_I_CMPEQ;
    var matches = new ArrayList<AbstractInsnNode>();
    var customOutline = false;
    var forgeCamera = camera && method.desc.endsWith("ZF)V");
    for (var n : method.instructions) {
      // Once a loader outline callback call has been seen, the flag stays set for every later jump
      // in the scan.
      if (n instanceof MethodInsnNode call && isLoaderOutlineCallback(call)) customOutline = true;
      if (n instanceof JumpInsnNode j) {
        // After the callback, a not-equal compare is only ever tried as the translucent buffered
        // fallback, never as the ordinary guard.
        if (customOutline && !collector && !camera && j.getOpcode() == IF_I_CMPNE) {
          var buffered = bufferedFallback(j, method);
          if (buffered != null) matches.add(buffered);
          continue;
        }
        var forgeFallback = collector && forgeFallback(j);
        var neoForgeFallback = collector && customOutline && j.getOpcode() == IFEQ
            && previousOp(j) instanceof VarInsnNode veto
            && veto.getOpcode() == ILOAD && veto.var == 5;
        if (forgeCamera) {
          if (!forgeHighlightGate(j)) continue;
        } else if (j.getOpcode() != branch && !forgeFallback && !neoForgeFallback) continue;
        // Apart from the customRenderer null test, the guard must be an early exit: its
        // fall-through is a RETURN whose next real instruction is the branch target.
        if (!forgeFallback) {
          var early = op(j.getNext());
          if (early == null || early.getOpcode() != RETURN || op(early.getNext()) != op(j.label)) continue;
        }
        var target = op(j.label);
        // The continuation must start by loading the shape's expected reference slot. The frame
        // before it must have an empty stack and a reference type in every captured slot.
        if (!(target instanceof VarInsnNode v && v.getOpcode() == ALOAD
            && v.var == (collector ? 3 : camera ? 1 : 4) && capturesAvailable(target, slots(method)))) continue;
        // A tail that draws directly is injected at the target; otherwise a mixin gate may sit
        // between the guard and the draws, and the point after that gate is used.
        if (drawsOnlyExpectedPasses(target, forgeCamera)) {
          matches.add(target);
        } else {
          var continuation = afterFabricOutlineGate(target);
          if (continuation != null) matches.add(continuation);
        }
      }
    }
    // Each qualifying guard adds one entry, so a method can yield several sites or none.
    return matches;
  }

  /**
   * The backward counterpart of op(): returns the nearest earlier real instruction, or null.
   */
  private static AbstractInsnNode previousOp(AbstractInsnNode node) {
    var previous = node.getPrevious();
    while (previous != null && previous.getOpcode() < 0) previous = previous.getPrevious();
    return previous;
  }

  private static boolean isLoaderOutlineCallback(MethodInsnNode call) {
    return call.getOpcode() == INVOKEINTERFACE && call.name.equals("render")
        && (call.owner.equals("net/neoforged/neoforge/client/CustomBlockOutlineRenderer")
        || call.owner.equals("net/minecraftforge/client/event/RenderHighlightEvent$Callback"));
  }

  /**
   * Matches outline.isTranslucent() compared with the int in slot 3, where the outline is loaded
   * from slot 5. The fall-through must load slot 4 and draw the expected passes, while the branch
   * target returns.
   */
  private AbstractInsnNode bufferedFallback(JumpInsnNode branch, MethodNode method) {
    var load = previousOp(branch);
    if (!(load instanceof VarInsnNode flag && flag.getOpcode() == ILOAD && flag.var == 3)) return null;
    var before = previousOp(load);
    if (!(before instanceof MethodInsnNode translucent && translucent.owner.endsWith("/BlockOutlineRenderState")
        && translucent.name.equals("isTranslucent") && translucent.desc.equals("()Z"))) return null;
    var receiver = previousOp(before);
    if (!(receiver instanceof VarInsnNode outline && outline.getOpcode() == ALOAD
        && outline.var == 5 && capturesAvailable(receiver, slots(method)))) return null;
    var start = op(branch.getNext());
    var end = op(branch.label);
    if (!(start instanceof VarInsnNode level && level.getOpcode() == ALOAD && level.var == 4
        && end != null && end.getOpcode() == RETURN && drawsOnlyExpectedPasses(start))) return null;
    // The recorded frame is the one before the receiver load; it is non-null because
    // capturesAvailable just succeeded on the same node.
    continuationFrames.put(start, precedingFrame(receiver).local);
    return start;
  }

  private static boolean forgeFallback(JumpInsnNode branch) {
    if (branch.getOpcode() != IFNULL) return false;
    return previousOp(branch) instanceof MethodInsnNode call && call.getOpcode() == INVOKEVIRTUAL
        && call.owner.equals("net/minecraft/client/renderer/state/level/BlockOutlineRenderState")
        && call.name.equals("customRenderer") && call.desc.equals("()Lnet/minecraftforge/client/event/RenderHighlightEvent$Callback;");
  }

  /**
   * Walks forward from start to the first call of a mixin handler on owner whose name ends with
   * the chosen suffix and that takes a CallbackInfo; any jump or RETURN before that call means
   * there is no gate.
   */
  private AbstractInsnNode afterFabricOutlineGate(AbstractInsnNode start) {
    var callbackInfoType = "org/spongepowered/asm/mixin/injection/callback/CallbackInfo";
    for (var n = start; n != null; n = op(n.getNext())) {
      if (n instanceof JumpInsnNode || n.getOpcode() == RETURN) return null;
      if (!(n instanceof MethodInsnNode call && owner.equals(call.owner) && call.name.startsWith("handler$")
          && call.name.endsWith(fabricHandler) && call.desc.contains("L" + callbackInfoType + ";"))) continue;
      // The handler call must be followed by ALOAD, CallbackInfo.isCancelled() and IFEQ. The
      // cancelled path may pop values, then must RETURN straight into the IFEQ target.
      if (!(op(n.getNext()) instanceof VarInsnNode load && load.getOpcode() == ALOAD
          && op(load.getNext()) instanceof MethodInsnNode cancelled && cancelled.owner.equals(callbackInfoType)
          && cancelled.name.equals("isCancelled") && cancelled.desc.equals("()Z"))
          || !(op(cancelled.getNext()) instanceof JumpInsnNode jump && jump.getOpcode() == IFEQ)) return null;
      var veto = op(jump.getNext());
      while (veto != null && veto.getOpcode() == POP) veto = op(veto.getNext());
      var accepted = op(jump.label);
      if (veto == null || veto.getOpcode() != RETURN || op(veto.getNext()) != accepted
          || accepted == null || !drawsOnlyExpectedPasses(accepted)) return null;
      var frame = nearestFrame(accepted);
      // The frame at the continuation may hold at most one reference value on the stack; apply()
      // pops it before its own early return.
      if (frame == null || frame.stack.size() > 1
          || (!frame.stack.isEmpty() && !(frame.stack.get(0) instanceof String))) return null;
      // In the first shape the continuation must store the buffer-reset result back into slot 2,
      // and the site then moves to the instruction after that ASTORE.
      if (first) {
        if (!(accepted instanceof VarInsnNode self && self.getOpcode() == ALOAD && self.var == 0)) return null;
        if (!(op(self.getNext()) instanceof VarInsnNode buffer && buffer.getOpcode() == ALOAD && buffer.var == 2)) return null;
        if (!(op(buffer.getNext()) instanceof MethodInsnNode reset && owner.equals(reset.owner)
            && reset.name.endsWith("$fabric-rendering-v1$resetBlockOutlineBuffer"))) return null;
        if (!(op(reset.getNext()) instanceof VarInsnNode store && store.getOpcode() == ASTORE
            && store.var == 2 && frame.stack.isEmpty())) return null;
        accepted = op(store.getNext());
      }
      // Both the locals and the stack are recorded so apply() can rebuild the frame after its
      // branch.
      continuationFrames.put(accepted, frame.local);
      continuationStacks.put(accepted, frame.stack);
      return accepted;
    }
    return null;
  }

  private boolean drawsOnlyExpectedPasses(AbstractInsnNode start) {
    return drawsOnlyExpectedPasses(start, false);
  }

  /**
   * Walks every node from start, counting draw calls that match the resolved owner, name,
   * descriptor and call kind, and checks each jump against expectedBranches in order. Example:
   * with {IFEQ, IFEQ, GOTO}, two draw calls and those three jumps before a final RETURN give true;
   * a fourth jump, a throw or a switch gives false.
   */
  private boolean drawsOnlyExpectedPasses(AbstractInsnNode start, boolean forgeCamera) {
    int calls = 0, branches = 0;
    for (var n = start; n != null; n = n.getNext()) {
      if (n instanceof MethodInsnNode m && owner.equals(m.owner) && draw.equals(m.name)
          && descriptor.equals(m.desc)
          && m.getOpcode() == (first ? INVOKESTATIC : INVOKEVIRTUAL)) calls++;
      // In hook-guarded camera methods the tail may end with a GOTO, after all expected jumps, to
      // a RETURN that ends the method. It is checked here so it is not counted as an extra branch.
      if (forgeCamera && n instanceof JumpInsnNode exit && exit.getOpcode() == GOTO
          && branches == expectedBranches.length) {
        var end = op(exit.label);
        return calls == 2 && end != null && end.getOpcode() == RETURN && op(end.getNext()) == null;
      }
      if (n instanceof JumpInsnNode) {
        if (branches >= expectedBranches.length || n.getOpcode() != expectedBranches[branches]) return false;
        branches++;
      }
      // The RETURN must be the last real instruction, with one draw call in the first shape and
      // two otherwise.
      if (n.getOpcode() == RETURN) return op(n.getNext()) == null
          && calls == (first ? 1 : 2) && branches == expectedBranches.length;
      if (n.getOpcode() == Opcodes.ATHROW || n instanceof TableSwitchInsnNode
          || n instanceof LookupSwitchInsnNode) return false;
    }
    // Running off the end without reaching a RETURN is rejected.
    return false;
  }

  /**
   * Each captured slot must hold a reference, which ASM frames record as an internal-name String;
   * primitive types and TOP appear as Integer constants.
   */
  private boolean capturesAvailable(AbstractInsnNode site, int[] slots) {
    var frame = precedingFrame(site);
    if (frame == null) return false;
    for (var slot : slots) if (slot >= frame.local.size()
        || !(frame.local.get(slot) instanceof String)) return false;
    return true;
  }

  /**
   * The local slots copied into the event array, in order, starting at index 1; the same list
   * drives both capturesAvailable and apply.
   */
  private int[] slots(MethodNode method) {
    if (first) return new int[] {0, 1, 3, 10, 11, 4, 6, 8};
    if (camera && method.desc.endsWith("ZF)V")) return new int[] {0, 3, 1, 8, 9, 2};
    if (camera) return new int[] {0, 3, 1, 6, 7, 2};
    return collector ? new int[] {1, 2, 4, 3, 0} : new int[] {2, 1, 5, 4};
  }

  /**
   * Returns the frame directly before n only when its operand stack is empty.
   */
  private static FrameNode precedingFrame(AbstractInsnNode n) {
    var frame = nearestFrame(n);
    return frame != null && frame.stack.isEmpty() ? frame : null;
  }

  /**
   * Looks back only across pseudo-instructions; if a real instruction comes before any frame, the
   * result is null.
   */
  private static FrameNode nearestFrame(AbstractInsnNode n) {
    for (var p = n.getPrevious(); p != null && p.getOpcode() < 0; p = p.getPrevious())
      if (p instanceof FrameNode f) return f;
    return null;
  }

  /**
   * Builds the gate in a scratch MethodNode and splices it in before site. The owner parameter,
   * not the field, gives the type of local 0 when a frame has to be synthesized.
   */
  void apply(MethodNode method, AbstractInsnNode site, String session, String owner) {
    var m = new MethodNode();
    // The string load that is popped at once has no runtime effect and only marks where the
    // inserted region starts; the end marker works the same way.
    m.visitLdcInsn(session + "/selection/start");
    m.visitInsn(POP);
    m.visitLdcInsn(session);
    m.visitLdcInsn("block-selection");
    var slots = slots(method);
    // Index 0 is left null for the handler's verdict, so the array is one longer than the slot
    // list: 9 elements in the first shape.
    m.visitIntInsn(Opcodes.BIPUSH, slots.length + 1);
    m.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
    for (int i = 0; i < slots.length; i++) {
      m.visitInsn(Opcodes.DUP);
      m.visitIntInsn(Opcodes.BIPUSH, i + 1);
      // In the first shape, slots from position 5 onward are loaded as doubles and boxed to fit
      // the Object array.
      if (first && i >= 5) {
        m.visitVarInsn(DLOAD, slots[i]);
        m.visitMethodInsn(INVOKESTATIC, "java/lang/Double", "valueOf", "(D)Ljava/lang/Double;", false);
      } else m.visitVarInsn(ALOAD, slots[i]);
      m.visitInsn(Opcodes.AASTORE);
    }
    // Keep the argument array below the call so slot 0 can be read back as the handler's verdict.
    m.visitInsn(Opcodes.DUP_X2);
    m.visitMethodInsn(INVOKESTATIC, "neutron/bridge/ModernEventBridgeV1", "observe", "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)V", false);
    // After observe returns, the duplicated array is the only value left; a non-null element 0
    // cancels the draw by returning early.
    m.visitInsn(Opcodes.ICONST_0);
    m.visitInsn(Opcodes.AALOAD);
    var vanilla = new LabelNode();
    m.instructions.add(new JumpInsnNode(IFNULL, vanilla));
    var stack = continuationStacks.getOrDefault(site, List.of());
    // Pops the single stack value that afterFabricOutlineGate may have allowed at this site before
    // returning.
    if (!stack.isEmpty()) m.visitInsn(POP);
    m.visitInsn(RETURN);
    m.instructions.add(vanilla);
    List<Object> locals;
    // The vanilla label is a branch target, so it gets an explicit full frame equal to the state
    // at the site. At the start of a first-shape method that state is this plus the parameters,
    // with doubles marked DOUBLE and references given by internal name.
    if (first && !continuationFrames.containsKey(site)) {
      locals = new ArrayList<>();
      locals.add(owner);
      for (var t : Type.getArgumentTypes(method.desc)) locals.add(t.getSort() == Type.DOUBLE
          ? Opcodes.DOUBLE : t.getInternalName());
    } else {
      locals = continuationFrames.get(site);
      // Directly matched sites have no recorded frame; their preceding frame exists because
      // capturesAvailable required it.
      if (locals == null) locals = precedingFrame(site).local;
    }
    m.instructions.add(new FrameNode(Opcodes.F_NEW, locals.size(),
        locals.toArray(), stack.size(), stack.toArray()));
    m.visitLdcInsn(session + "/selection/end");
    m.visitInsn(POP);
    // insertBefore keeps site as the first instruction after the gate, so the original code runs
    // unchanged when the verdict is null.
    method.instructions.insertBefore(site, m.instructions);
  }
}
