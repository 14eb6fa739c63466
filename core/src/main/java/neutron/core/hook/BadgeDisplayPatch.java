/*
 * Rewrites game methods in bytecode so that a bridge call is fed the names that the tab list and
 * name labels measure or draw. apply() routes each hook to tab() or label(). Each scans the
 * instructions for one exact pattern using the small matching helpers, and returns false, leaving
 * the method untouched, when the pattern is missing or repeated. Instructions are inserted only
 * after every check has passed.
 */
package neutron.core.hook;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import neutron.core.mapping.Mappings;
import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.InsnList;
import neutron.shaded.asm.tree.InsnNode;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.shaded.asm.tree.VarInsnNode;

/** Inserts the BadgeDisplay bridge into the tab list and name label rendering. */
final class BadgeDisplayPatch
{
    static boolean apply(
        final Mappings names, final MethodNode method, final GameTransformer.Hook hook,
        final MethodInsnNode bridge
    )
    {
        // Both tab hooks share one matcher; every other hook, including the sneak label, goes to
        // label().
        if (hook == GameTransformer.Hook.BADGE_TAB_WIDTH
            || hook == GameTransformer.Hook.BADGE_TAB_DRAW)
            return tab(names, method, hook == GameTransformer.Hook.BADGE_TAB_WIDTH, bridge);
        return label(names, method, hook == GameTransformer.Hook.BADGE_SNEAK_LABEL, bridge);
    }

    private static boolean tab(
        final Mappings names, final MethodNode method, final boolean width,
        final MethodInsnNode bridge
    )
    {
        final String profile =
            "(L" + Mappings.GameClass.PLAYER_INFO.internalName(names) + ";)Ljava/lang/String;";
        AbstractInsnNode measurement = null;
        int info = -1, rowInfo = -1, rowText = -1;
        for (final Iterator<AbstractInsnNode> it = method.instructions.iterator(); it.hasNext();)
        {
            final AbstractInsnNode node = it.next();
            if (!call(
                node, names, Mappings.GameClass.PLAYER_TAB_OVERLAY,
                Mappings.Member.TAB_PLAYER_NAME, profile
            )) continue;
            // The instruction before the name call must load the player info from a local;
            // otherwise the patch is refused.
            final int slot = local(previous(node), Opcodes.ALOAD);
            if (slot < 0) return false;
            final AbstractInsnNode after = next(node);
            if (call(
                after, names, Mappings.GameClass.FONT_RENDERER, Mappings.Member.STRING_WIDTH,
                "(Ljava/lang/String;)I"
            ))
            {
                if (measurement != null) return false;
                measurement = after;
                info = slot;
                continue;
            }
            // A name stored to a local is the row text that is drawn later.
            if (local(after, Opcodes.ASTORE) >= 0)
            {
                if (rowInfo >= 0) return false;
                rowInfo = slot;
                rowText = local(after, Opcodes.ASTORE);
            }
        }
        // The draw hook needs only the stored row, while the width hook also needs the single
        // measurement.
        if (rowInfo < 0 || (width && measurement == null)) return false;
        if (width)
        {
            // Keep a copy of the measured name below the font renderer for the bridge call.
            method.instructions.insertBefore(measurement, new InsnNode(Opcodes.DUP_X1));
            final InsnList bridgeCall = new InsnList();
            bridgeCall.add(new VarInsnNode(Opcodes.ALOAD, info));
            bridgeCall.add(bridge);
            method.instructions.insert(measurement, bridgeCall);
            return true;
        }
        // Find the draws of the row text at integer coordinates converted to float.
        final List<AbstractInsnNode> shadows = new ArrayList<>();
        for (final Iterator<AbstractInsnNode> it = method.instructions.iterator(); it.hasNext();)
        {
            final AbstractInsnNode node = it.next();
            if (!call(
                node, names, Mappings.GameClass.FONT_RENDERER,
                Mappings.Member.DRAW_STRING_WITH_SHADOW, "(Ljava/lang/String;FFI)I"
            )) continue;
            // Walks back from the call: one instruction for the color, then y and x each as ILOAD
            // followed by I2F, then the load of the row text.
            final AbstractInsnNode color = previous(node);
            final AbstractInsnNode y = previous(color), yLoad = previous(y);
            final AbstractInsnNode x = previous(yLoad), xLoad = previous(x);
            // Expected sequence: text, x, (float), y, (float), color.
            if (opcode(y) != Opcodes.I2F || opcode(x) != Opcodes.I2F
                || local(yLoad, Opcodes.ILOAD) < 0
                || local(xLoad, Opcodes.ILOAD) < 0
                || local(previous(xLoad), Opcodes.ALOAD) != rowText) continue;
            shadows.add(xLoad);
        }
        // Exactly two qualifying draws are required; any other count aborts before anything is
        // inserted.
        if (shadows.size() != 2) return false;
        for (AbstractInsnNode xLoad : shadows)
        {
            // Two real instructions after the x load is the y ILOAD, whose slot is passed to the
            // bridge.
            final int entryIndex = local(next(next(xLoad)), Opcodes.ILOAD);
            final InsnList draw = new InsnList();
            draw.add(new VarInsnNode(Opcodes.ILOAD, entryIndex));
            draw.add(new VarInsnNode(Opcodes.ALOAD, rowInfo));
            draw.add(new VarInsnNode(Opcodes.ALOAD, rowText));
            // Each insertion gets its own clone, since an ASM instruction node belongs to only one
            // list.
            draw.add(bridge.clone(null));
            // Placed right after the x load and ahead of its I2F, so the bridge runs with font
            // renderer, text, x, y, row info and row text on the stack.
            method.instructions.insert(xLoad, draw);
        }
        return true;
    }

    private static boolean label(
        final Mappings names, final MethodNode method, final boolean sneak,
        final MethodInsnNode bridge
    )
    {
        AbstractInsnNode panel = null;
        int info = -1;
        for (final Iterator<AbstractInsnNode> it = method.instructions.iterator(); it.hasNext();)
        {
            final AbstractInsnNode node = it.next();
            // The anchor is depthMask after ICONST_1. For the plain label the call before that
            // must be enableDepth, while the sneak label skips this check.
            if (!call(
                node, names, Mappings.GameClass.GL_STATE_MANAGER, Mappings.Member.DEPTH_MASK, "(Z)V"
            ) || opcode(previous(node)) != Opcodes.ICONST_1
            || (!sneak && !call(
                previous(previous(node)), names, Mappings.GameClass.GL_STATE_MANAGER,
                Mappings.Member.ENABLE_DEPTH, "()V"
            ))) continue;
            // Expected after the anchor: font and text loads, the same two loads again,
            // stringWidth, INEG, ICONST_2 and IDIV, which computes x as minus half the width; for
            // example, width 40 gives -20.
            final AbstractInsnNode font = next(node), text = next(font);
            final AbstractInsnNode second = next(text), last = next(second);
            final AbstractInsnNode width = next(last), negate = next(width), two = next(negate);
            final AbstractInsnNode x = next(two), xLoad = next(x);
            // Then comes an ILOAD or ICONST_0 for y and, one instruction later, drawString with
            // three int arguments.
            if (local(font, Opcodes.ALOAD) < 0 || local(font, Opcodes.ALOAD) != local(second, Opcodes.ALOAD)
                || local(text, Opcodes.ALOAD) < 0 || local(text, Opcodes.ALOAD) != local(last, Opcodes.ALOAD)
                || !call(
                    width, names, Mappings.GameClass.FONT_RENDERER,
                    Mappings.Member.STRING_WIDTH, "(Ljava/lang/String;)I"
            ) || opcode(negate) != Opcodes.INEG || opcode(two) != Opcodes.ICONST_2
            || opcode(x) != Opcodes.IDIV
            || (local(xLoad, Opcodes.ILOAD) < 0 && opcode(xLoad) != Opcodes.ICONST_0)
            || !call(
                next(next(xLoad)), names, Mappings.GameClass.FONT_RENDERER,
                Mappings.Member.DRAW_STRING, "(Ljava/lang/String;III)I"
            )) continue;
            if (panel != null) return false;
            panel = x;
            // info keeps the slot of the text local.
            info = local(text, Opcodes.ALOAD);
        }
        if (panel == null) return false;
        final InsnList insert = new InsnList();
        // DUP copies the computed x, for example -20, and the cloned next instruction pushes the y
        // value again, so the bridge receives x, y, local 1 and the text above the original x.
        insert.add(new InsnNode(Opcodes.DUP));
        insert.add(next(panel).clone(null));
        insert.add(new VarInsnNode(Opcodes.ALOAD, 1));
        insert.add(new VarInsnNode(Opcodes.ALOAD, info));
        insert.add(bridge);
        method.instructions.insert(panel, insert);
        return true;
    }

    private static boolean call(
        final AbstractInsnNode node, final Mappings names,
        final Mappings.GameClass owner, final Mappings.Member member, final String desc)
    {
        // Owner, mapped name and descriptor must all match exactly.
        return node instanceof MethodInsnNode
            && ((MethodInsnNode) node).owner.equals(owner.internalName(names))
            && ((MethodInsnNode) node).name.equals(member.in(names))
            && ((MethodInsnNode) node).desc.equals(desc);
    }

    private static int local(final AbstractInsnNode node, final int opcode)
    {
        // Yields -1 for null, for non-variable instructions and for any other opcode.
        return node instanceof VarInsnNode && node.getOpcode() == opcode ? ((VarInsnNode) node).var : -1;
    }

    private static int opcode(final AbstractInsnNode node)
    {
        // Null gives -1, so a missing neighbour never matches a real opcode.
        return node == null ? -1 : node.getOpcode();
    }

    private static AbstractInsnNode previous(AbstractInsnNode node)
    {
        if (node == null) return null;
        // Skips pseudo-instructions such as labels and line numbers, whose opcode is negative, so
        // they cannot break a pattern; returns null at the start of the list.
        do
        {
            node = node.getPrevious();
        }
        while (node != null && node.getOpcode() < 0);
        return node;
    }

    private static AbstractInsnNode next(AbstractInsnNode node)
    {
        if (node == null) return null;
        // Skips the same way going forwards, returning null past the last instruction.
        do
        {
            node = node.getNext();
        }
        while (node != null && node.getOpcode() < 0);
        return node;
    }
}
