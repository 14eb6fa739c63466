/*
 * Locates the single place in a non-static method without exception handlers where the Forge
 * DebugText event is built from two ArrayList locals and posted on MinecraftForge.EVENT_BUS. find
 * checks the constructor arguments, the store/post/pop sequence and the loops that follow, and
 * returns a Dispatch with the insertion point and both list slots. sites exposes that point. apply
 * re-runs find to confirm it, passes slot 3, int slot 1 and both lists to the bridge observer in
 * one array, then writes elements 2 and 3 back into the list slots so the later loops iterate
 * whatever the observer left.
 */
package neutron.adapter.common.events;

import java.util.List;

import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;
import neutron.shaded.asm.commons.InstructionAdapter;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.FieldInsnNode;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.shaded.asm.tree.VarInsnNode;

// Reports the debug text row lists after the Forge event is posted and stores back the lists the observer leaves.
final class ForgeDebugRowsPatch {
    private static final String EVENT =
        "net/minecraftforge/client/event/CustomizeGuiOverlayEvent$DebugText";
    private static final String BUS = "net/minecraftforge/eventbus/api/IEventBus";
    private static final String LIST = "java/util/ArrayList";

    /**
     * afterPost is the instruction after the POP of post's result; left and right are the local
     * slots of the two lists given to the constructor.
     */
    private record Dispatch(AbstractInsnNode afterPost, int left, int right) {}

    static List<AbstractInsnNode> sites(MethodNode method) {
        Dispatch dispatch = find(method);
        return dispatch == null ? List.of() : List.of(dispatch.afterPost());
    }

    /**
     * Returns null unless exactly one DebugText constructor appears and it passes dispatch; a
     * second constructor, or an invalid one, rejects the whole method.
     */
    private static Dispatch find(MethodNode method) {
        if ((method.access & Opcodes.ACC_STATIC) != 0 || !method.tryCatchBlocks.isEmpty()) return null;
        Dispatch found = null;
        for (AbstractInsnNode instruction : method.instructions) {
            if (!(instruction instanceof MethodInsnNode ctor) || !isDebugTextConstructor(ctor)) continue;
            Dispatch dispatch = dispatch(ctor);
            if (found != null || dispatch == null) return null;
            found = dispatch;
        }
        return found;
    }

    /**
     * Skips labels, line numbers and frames (negative opcodes); returns null at the end of the
     * list or for null input.
     */
    private static AbstractInsnNode next(AbstractInsnNode node) {
        if (node == null) return null;
        do { node = node.getNext(); } while (node != null && node.getOpcode() < 0);
        return node;
    }

    private static boolean isDebugTextConstructor(MethodInsnNode call) {
        return call.getOpcode() == Opcodes.INVOKESPECIAL && call.owner.equals(EVENT)
            && call.name.equals("<init>") && call.desc.equals(
                "(Lcom/mojang/blaze3d/platform/Window;Lnet/minecraft/client/gui/GuiGraphics;"
                    + "FLjava/util/ArrayList;Ljava/util/ArrayList;)V");
    }

    /**
     * The two instructions before the constructor must be ALOADs of distinct slots, both 4 or
     * higher, so neither list slot is slot 1 or 3, which apply reads.
     */
    private static Dispatch dispatch(MethodInsnNode ctor) {
        AbstractInsnNode right = HookPatch.precedingInstruction(ctor);
        AbstractInsnNode left = right == null ? null : HookPatch.precedingInstruction(right);
        if (!(left instanceof VarInsnNode leftLoad) || left.getOpcode() != Opcodes.ALOAD
            || !(right instanceof VarInsnNode rightLoad) || right.getOpcode() != Opcodes.ALOAD
            || leftLoad.var == rightLoad.var || Math.min(leftLoad.var, rightLoad.var) < 4) return null;
        // After the constructor the code must read: ASTORE event, GETSTATIC EVENT_BUS, ALOAD of
        // the same slot, post(Event), POP; any other shape is rejected.
        AbstractInsnNode store = next(ctor);
        AbstractInsnNode bus = next(store);
        AbstractInsnNode event = next(bus);
        AbstractInsnNode post = next(event);
        AbstractInsnNode pop = next(post);
        if (!(store instanceof VarInsnNode stored) || store.getOpcode() != Opcodes.ASTORE
            || !(bus instanceof FieldInsnNode field) || field.getOpcode() != Opcodes.GETSTATIC
            || !field.owner.equals("net/minecraftforge/common/MinecraftForge")
            || !field.name.equals("EVENT_BUS") || !field.desc.equals("L" + BUS + ";")
            || !(event instanceof VarInsnNode loaded) || event.getOpcode() != Opcodes.ALOAD
            || stored.var != loaded.var || !(post instanceof MethodInsnNode call)
            || call.getOpcode() != Opcodes.INVOKEINTERFACE || !call.owner.equals(BUS)
            || !call.name.equals("post") || !call.desc.equals("(L"
                + "net/minecraftforge/eventbus/api/Event;)Z") || pop == null
            || pop.getOpcode() != Opcodes.POP) return null;
        // The insertion point must set a row counter to 2 and then iterate the left list directly,
        // so both lists are replaced before they are first read.
        AbstractInsnNode site = next(pop);
        if (site == null || site.getOpcode() != Opcodes.ICONST_2
            || !(next(site) instanceof VarInsnNode row)
            || row.getOpcode() != Opcodes.ISTORE
            || !iteratorOf(next(row), leftLoad.var)) return null;
        // From the insertion point to the end, the right list must be iterated exactly once and
        // neither list slot may be reassigned, so the loops see the lists that apply stores.
        int rightLoops = 0;
        for (AbstractInsnNode node = site; node != null; node = node.getNext()) {
            if (iteratorOf(node, rightLoad.var)) rightLoops++;
            if (node instanceof VarInsnNode put && put.getOpcode() == Opcodes.ASTORE
                && (put.var == leftLoad.var || put.var == rightLoad.var)) return null;
        } return rightLoops == 1 ? new Dispatch(site, leftLoad.var, rightLoad.var) : null;
    }

    private static boolean iteratorOf(AbstractInsnNode node, int slot) {
        return node instanceof VarInsnNode read && read.getOpcode() == Opcodes.ALOAD
            && read.var == slot && next(read) instanceof MethodInsnNode iterator
            && iterator.getOpcode() == Opcodes.INVOKEVIRTUAL && iterator.owner.equals(LIST)
            && iterator.name.equals("iterator") && iterator.desc.equals("()Ljava/util/Iterator;");
    }

    /**
     * Re-running find guards against the method having changed since sites ran; a mismatch throws
     * instead of patching.
     */
    static void apply(MethodNode method, AbstractInsnNode site, String session, String id) {
        Dispatch dispatch = find(method);
        if (dispatch == null || dispatch.afterPost() != site)
            throw new IllegalArgumentException("Forge debug dispatch changed");
        MethodNode code = new MethodNode();
        InstructionAdapter out = new InstructionAdapter(code);
        Type object = Type.getType(Object.class);
        out.aconst(session + "/debugrows/start"); out.pop();
        // Array layout: [0] local slot 3 as an object, [1] int slot 1 boxed, [2] the left list,
        // [3] the right list; DUP_X2 keeps the array beneath the observe arguments.
        out.aconst(session); out.aconst(id); out.iconst(4);
        out.newarray(object); out.dup(); out.iconst(0); out.load(3, object); out.astore(object);
        out.dup(); out.iconst(1); out.load(1, Type.INT_TYPE);
        out.invokestatic("java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;", false); out.astore(object);
        out.dup(); out.iconst(2); out.load(dispatch.left(), object); out.astore(object);
        out.dup(); out.iconst(3); out.load(dispatch.right(), object); out.astore(object);
        out.dupX2();
        out.invokestatic("neutron/bridge/ModernEventBridgeV1", "observe",
            "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)V", false);
        // After observe the stack holds the array, and DUP gives each assign its own copy. The two
        // assigns therefore leave the stack as it was before the insertion.
        out.dup(); assign(out, object, 2, dispatch.left()); assign(out, object, 3, dispatch.right());
        out.aconst(session + "/debugrows/end"); out.pop();
        method.instructions.insertBefore(site, code.instructions);
    }

    /**
     * Consumes one array reference: it loads element index, casts it to ArrayList and stores it to
     * slot. A null element is stored as null; any other type throws ClassCastException at run
     * time.
     */
    private static void assign(
        InstructionAdapter out,
        Type object,
        int index,
        int slot
    ) {
        out.iconst(index);
        out.aload(object);
        Type list = Type.getObjectType(LIST);
        out.checkcast(list);
        out.store(slot, list);
    }
}
