/*
 * Rewrites a HUD crosshair method so an outside observer can skip or replace the crosshair
 * drawing. The constructor picks which draw call and sprite field to expect. sites() checks the
 * method's bytecode against a fixed shape and returns five anchor nodes; any mismatch throws
 * IllegalArgumentException. That shape is one first-person camera check, its early exit, a chain
 * of condition jumps, and one 15×15 sprite draw. apply() then injects observer calls at those
 * anchors, each block wrapped in session-keyed LDC/POP markers that remove() later uses to strip
 * them again.
 */
package neutron.adapter.common.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.FieldInsnNode;
import neutron.shaded.asm.tree.FrameNode;
import neutron.shaded.asm.tree.InsnList;
import neutron.shaded.asm.tree.InsnNode;
import neutron.shaded.asm.tree.IntInsnNode;
import neutron.shaded.asm.tree.JumpInsnNode;
import neutron.shaded.asm.tree.LabelNode;
import neutron.shaded.asm.tree.LdcInsnNode;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.shaded.asm.tree.VarInsnNode;
import neutron.spi.NameResolver;

final class ReticlePatch {
    private static final String CLIENT = "net/minecraft/client/";
    private final ModernZoomPatch.Call camera;
    private final ModernZoomPatch.Call blit;
    private final String spriteOwner;
    private final String spriteName;
    /**
     * True when the target method's descriptor lacks DeltaTracker; the draw is then the textured
     * blit, whose two texture coordinates must both be zero.
     */
    private final boolean atlas;
    /**
     * Set in atlas mode or when the Function-taking blitSprite resolves; the condition chain then
     * has 6 or 5 jumps and ends by jumping forward into the draw, not to a return.
     */
    private final boolean debugAxes;

    /**
     * The method string is parsed as owner#name(Lgraphics;...), so "a/Hud#render(La/G;I)V" gives
     * hud "a/Hud" and graphics "a/G".
     */
    ReticlePatch(String method, NameResolver names) {
        atlas = !method.contains("DeltaTracker");
        String graphics = method.substring(method.indexOf("(L") + 2, method.indexOf(';'));
        String hud = method.substring(0, method.indexOf('#'));
        String sprite = hud + (atlas ? "#GUI_ICONS_LOCATION" : "#CROSSHAIR_SPRITE");
        spriteOwner = names.owner(sprite);
        spriteName = names.memberName(sprite);
        camera = new ModernZoomPatch.Call(names,
                CLIENT + "CameraType#isFirstPerson()Z");
        String texture = "Lnet/minecraft/resources/ResourceLocation;";
        String function = graphics + "#blitSprite(Ljava/util/function/Function;" + texture + "IIII)V";
        debugAxes = atlas || names.has(function);
        String pipeline = "Lcom/mojang/blaze3d/pipeline/RenderPipeline;";
        String suffix = "Lnet/minecraft/resources/Identifier;IIII)V";
        // Uses the blaze3d RenderPipeline overload when it resolves, otherwise the same descriptor
        // with the other package name.
        if (!names.has(graphics + "#blitSprite(" + pipeline + suffix))
            pipeline = "Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;";
        // Chooses the blit overload in the order atlas, then Function-form blitSprite, then
        // pipeline blitSprite.
        blit = new ModernZoomPatch.Call(names, atlas ? graphics
                + "#blit(" + texture + "IIIIII)V" : debugAxes ? function : graphics
                + "#blitSprite(" + pipeline + suffix);
    }

    /**
     * Skips labels, frames and line numbers (opcode -1); returns null on running off the list but
     * rejects a null start.
     */
    private static AbstractInsnNode next(AbstractInsnNode n) {
        require(n != null);
        do n = n.getNext(); while (n != null && n.getOpcode() < 0);
        return n;
    }

    private static AbstractInsnNode prev(AbstractInsnNode n) {
        require(n != null);
        do n = n.getPrevious(); while (n != null && n.getOpcode() < 0);
        return n;
    }

    private static void require(boolean ok) {
        if (!ok) throw new IllegalArgumentException("Unrecognized crosshair control flow");
    }

    /**
     * Throws unless the method has exactly the expected shape. It returns [third, spectator label,
     * last jump, start, end] for apply, where third is the exit instruction after the camera check
     * and start..end is the sprite draw.
     */
    List<AbstractInsnNode> sites(MethodNode method) {
        var cameras = new ArrayList<AbstractInsnNode>();
        var sprites = new ArrayList<AbstractInsnNode>();
        for (AbstractInsnNode n : method.instructions) {
            if (camera.matches(n)) cameras.add(n);
            // A blit counts as the crosshair only if its two previous real instructions push 15,
            // the width and height.
            if (blit.matches(n) && prev(n) instanceof IntInsnNode h && h.operand == 15
                    && prev(h) instanceof IntInsnNode w && w.operand == 15) sprites.add(n);
        }
        require(cameras.size() == 1 && sprites.size() == 1);
        var gate = next(cameras.get(0));
        require(gate instanceof JumpInsnNode);
        // IFEQ means the not-first-person case jumps to an exit shared with other checks; IFNE
        // means it falls into its own RETURN.
        boolean sharedExit = gate.getOpcode() == Opcodes.IFEQ;
        require(sharedExit || gate.getOpcode() == Opcodes.IFNE);
        var third = next(gate);
        if (sharedExit) {
            // In the shared case the jump target must lead straight to RETURN, and the gate itself
            // serves as third.
            require(next(((JumpInsnNode) gate).label).getOpcode() == Opcodes.RETURN);
            third = gate;
        } else require(third != null && third.getOpcode() == Opcodes.RETURN
                && next(((JumpInsnNode) gate).label) == next(third));
        var end = sprites.get(0);
        if (atlas) {
            // Stepping back over height, width and one more operand must reach the two zero
            // texture coordinates.
            var v = prev(prev(prev(end)));
            require(v.getOpcode() == Opcodes.ICONST_0 && prev(v).getOpcode() == Opcodes.ICONST_0);
        }
        var field = prev(end);
        while (!(field instanceof FieldInsnNode f) || f.getOpcode() != Opcodes.GETSTATIC
                || !f.owner.equals(spriteOwner) || !f.name.equals(spriteName)) {
            require(field != null && field != third && field.getOpcode() != Opcodes.RETURN
                    && !(field instanceof JumpInsnNode)
                    && (!(field instanceof MethodInsnNode m) || m.desc.equals("()I")));
            field = prev(field);
            require(field != null);
        }
        var start = prev(field);
        // The non-atlas draw pushes one more argument (pipeline or function) before the sprite, so
        // start sits one instruction further back.
        if (!atlas) start = prev(start);
        // The sprite draw begins by loading the graphics argument from local 1.
        require(start instanceof VarInsnNode v && (v.getOpcode() == Opcodes.ALOAD && v.var == 1));
        // It is preceded by storing the constant 15 into a local int.
        require(prev(start) instanceof VarInsnNode size && size.getOpcode() == Opcodes.ISTORE
                && prev(size) instanceof IntInsnNode constant && constant.operand == 15);

        var branches = new ArrayList<JumpInsnNode>();
        // Collects the condition jumps between the exit and the draw; only loads, getters, casts
        // and returns may sit between them.
        int expected = atlas ? 6 : debugAxes ? 5 : 3;
        for (var n = next(third); n != start && n != null; n = next(n)) {
            if (n instanceof JumpInsnNode j) {
                branches.add(j);
                if (branches.size() == expected) break;
            } else require(n.getOpcode() == Opcodes.ALOAD
                    || n.getOpcode() == Opcodes.GETSTATIC
                    || n.getOpcode() == Opcodes.GETFIELD
                    || (n instanceof MethodInsnNode m && m.getOpcode() == Opcodes.INVOKEVIRTUAL
                      && !m.desc.endsWith(")V")) || n.getOpcode() == Opcodes.CHECKCAST
                    || n.getOpcode() == Opcodes.RETURN);
        }
        require(branches.size() == expected);
        var spectator = branches.get(0);
        // The first condition compares a reference and jumps on inequality; its target is where
        // drawing is allowed to continue.
        require(spectator.getOpcode() == Opcodes.IF_ACMPNE);
        // The shared-exit and own-return layouts place the second jump differently but reach the
        // same allowed point.
        if (sharedExit) {
            var exit = ((JumpInsnNode) gate).label;
            require(branches.get(1).getOpcode() == Opcodes.IFEQ
                    && branches.get(1).label == exit
                    && next(spectator.label) == next(branches.get(1))
                    && (debugAxes || branches.get(2).label == exit));
        } else {
            require(branches.get(1).getOpcode() == Opcodes.IFNE
                    && branches.get(1).label == spectator.label
                    && next(branches.get(1)).getOpcode() == Opcodes.RETURN);
        }
        var last = branches.get(expected - 1);
        // Every jump from the third onward must share one target, the label of the last jump.
        for (var j : branches.subList(2, expected)) require(j.label == last.label);
        // With debugAxes that target lies between the last jump and the draw; otherwise it leads
        // to a RETURN.
        require(debugAxes
                ? method.instructions.indexOf(last.label) > method.instructions.indexOf(last)
                  && method.instructions.indexOf(last.label) < method.instructions.indexOf(start)
                : next(last.label).getOpcode() == Opcodes.RETURN);
        require(last.getOpcode() == Opcodes.IFNE);
        // Called only for its check, which throws if no empty-stack frame follows the spectator
        // label.
        if (debugAxes) localsAt(spectator.label);
        // The slot holding the stored 15 must be at or beyond the frame's locals, so apply can pad
        // up to it.
        require(((VarInsnNode) prev(start)).var >= spriteLocals(spectator.label, last).size());
        return List.of(third, spectator.label, last, start, end);
    }

    /**
     * Injects three blocks: a mode-0/mode-2 observer pass on the not-first-person path, a mode-1
     * check before the sprite draw, and a join frame after it.
     */
    void apply(MethodNode method, List<AbstractInsnNode> sites, String session) {
        var third = sites.get(0);
        var spectator = (LabelNode) sites.get(1);
        var last = (JumpInsnNode) sites.get(2);
        var start = sites.get(3);
        var end = sites.get(4);
        var base = localsAt(spectator);
        int sizeSlot = ((VarInsnNode) prev(start)).var;
        var skip = new LabelNode();
        var draw = new LabelNode();
        var allowed = new LabelNode();
        // In the shared-exit case third is the gate jump itself, so the camera boolean is still on
        // the stack where the block is inserted.
        boolean sharedExit = third instanceof JumpInsnNode;
        var rejected = sharedExit ? ((JumpInsnNode) third).label : skip;
        var labels = new HashMap<LabelNode, LabelNode>();
        labels.put(spectator, allowed);
        if (sharedExit) labels.put(rejected, rejected);
        // Redirects the cloned chain: allowed replaces the spectator target, and the last jump
        // goes to draw or to rejected.
        labels.put(last.label, debugAxes ? draw : rejected);
        var code = begin(session);
        var firstPerson = new LabelNode();
        // Routes first-person back to the original code, which pushes 1 again at firstPerson so
        // the untouched gate falls through.
        if (sharedExit) code.add(new JumpInsnNode(Opcodes.IFNE, firstPerson));
        callback(code, session, 0);
        // Mode 0 yields false unless the observer filled slot 2, and false leaves through
        // rejected.
        code.add(new JumpInsnNode(Opcodes.IFEQ, rejected));
        // Copies the condition chain from after the exit up to the last jump, remapping labels so
        // the copy never jumps into the original code.
        for (var n = third.getNext();; n = n.getNext()) {
            if (n == spectator) frame(code, allowed, base);
            if (n.getOpcode() >= 0) code.add(n.clone(labels));
            if (n == last) {
                if (debugAxes) {
                    // The chain's fall-through means no crosshair, so the copy returns and the
                    // draw label starts the mode-2 path.
                    code.add(new InsnNode(Opcodes.RETURN));
                    frame(code, draw, base);
                }
                callback(code, session, 2);
                // The mode-2 result is discarded; the call only reports.
                code.add(new InsnNode(Opcodes.POP));
                if (sharedExit) {
                    code.add(new JumpInsnNode(Opcodes.GOTO, rejected));
                    frame(code, firstPerson, base);
                    code.add(new InsnNode(Opcodes.ICONST_1));
                } else frame(code, skip, base);
                finish(code, session);
                // Placing the block before third means every path through it still ends at the
                // original exit.
                method.instructions.insertBefore(third, code);
                break;
            }
        }
        var after = new LabelNode();
        var first = begin(session);
        callback(first, session, 1);
        // If the observer fills slot 2 in mode 1, the original sprite draw from start to end is
        // skipped.
        first.add(new JumpInsnNode(Opcodes.IFNE, after));
        finish(first, session);
        method.instructions.insertBefore(start, first);
        var join = begin(session);
        var locals = new ArrayList<>(spriteLocals(spectator, last));
        while (locals.size() < sizeSlot) locals.add(Opcodes.TOP);
        locals.add(Opcodes.INTEGER);
        frame(join, after, locals);
        finish(join, session);
        method.instructions.insert(end, join);
    }

    private List<Object> spriteLocals(LabelNode spectator, JumpInsnNode last) {
        // Uses the frame at the draw target in debugAxes mode, else the spectator frame.
        return localsAt(debugAxes ? last.label : spectator);
    }

    /**
     * Returns the locals of the first empty-stack frame among the pseudo-instructions right after
     * the label.
     */
    private static List<Object> localsAt(LabelNode label) {
        for (var n = label.getNext(); n != null && n.getOpcode() < 0; n = n.getNext())
            if (n instanceof FrameNode f && f.stack.isEmpty()) return f.local;
        throw new IllegalArgumentException("Missing crosshair stack map");
    }

    private static void frame(InsnList code, LabelNode label, List<Object> locals) {
        code.add(label);
        code.add(new FrameNode(Opcodes.F_NEW, locals.size(), locals.toArray(), 0, null));
    }

    /**
     * Leaves Objects.nonNull(args[2]) on the stack after calling observe with args [local 1, mode,
     * null]. A true result signals the observer stored something in the third slot.
     */
    private static void callback(InsnList code, String session, int mode) {
        var m = new MethodNode();
        m.visitLdcInsn(session);
        m.visitLdcInsn("custom-crosshair");
        m.visitInsn(Opcodes.ICONST_3);
        m.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
        m.visitInsn(Opcodes.DUP);
        m.visitInsn(Opcodes.ICONST_0);
        m.visitVarInsn(Opcodes.ALOAD, 1);
        m.visitInsn(Opcodes.AASTORE);
        m.visitInsn(Opcodes.DUP);
        m.visitInsn(Opcodes.ICONST_1);
        m.visitInsn(Opcodes.ICONST_0 + mode);
        m.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Integer", "valueOf",
                "(I)Ljava/lang/Integer;", false);
        m.visitInsn(Opcodes.AASTORE);
        // Keep the argument array below the call so its third slot can be read afterwards.
        m.visitInsn(Opcodes.DUP_X2);
        m.visitMethodInsn(Opcodes.INVOKESTATIC, "neutron/bridge/ModernEventBridgeV1", "observe",
                "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)V", false);
        // DUP_X2 left the array under the consumed call arguments, so it can be indexed here.
        m.visitInsn(Opcodes.ICONST_2);
        m.visitInsn(Opcodes.AALOAD);
        m.visitMethodInsn(Opcodes.INVOKESTATIC, "java/util/Objects", "nonNull",
                "(Ljava/lang/Object;)Z", false);
        code.add(m.instructions);
    }

    private static InsnList begin(String session) {
        var code = new InsnList();
        marker(code, session + "/reticle/start");
        return code;
    }

    private static void finish(InsnList code, String session) {
        marker(code, session + "/reticle/end");
    }

    private static void marker(InsnList code, String text) {
        code.add(new LdcInsnNode(text));
        code.add(new InsnNode(Opcodes.POP));
    }

    /**
     * Deletes every region from the kind's start marker through the POP after its end marker; a
     * start without an end throws.
     */
    static void remove(MethodNode method, String session, String kind) {
        var n = method.instructions.getFirst();
        while (n != null) {
            if (n instanceof LdcInsnNode l && (session + "/" + kind + "/start").equals(l.cst)) {
                var end = n.getNext();
                while (!(end instanceof LdcInsnNode e)
                        || !(session + "/" + kind + "/end").equals(e.cst)) {
                    require(end != null);
                    end = end.getNext();
                }
                // The POP after the end marker is removed too, so no stray constant load remains.
                var pop = HookPatch.nextInstruction(end);
                require(pop != null && pop.getOpcode() == Opcodes.POP);
                var following = pop.getNext();
                while (n != following) {
                    var next = n.getNext();
                    method.instructions.remove(n);
                    n = next;
                }
            } else n = n.getNext();
        }
    }
}
