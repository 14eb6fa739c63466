/*
 * Rewrites the tab overlay method's bytecode so the Tab relay can step in at fixed points. apply
 * walks the instructions once and recognises these sites: the visible player list store, the
 * component null checks, the fill calls, a width constant and the ping helper call. At each site
 * it inserts a static relay call that takes the token as a trailing long. Each call leaves a value
 * of the same type the original code expects on the stack. The counted sites must match an exact
 * shape before the entry guard is added.
 */
package neutron.adapter.common.visual;

import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.ClassNode;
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

/** Patches the player tab overlay so its layout and drawing go through the Tab relay. */
final class TabPatch {
    static final String TAB = "net/minecraft/client/gui/components/PlayerTabOverlay";
    static final String GUI = "net/minecraft/client/gui/";
    static final String INFO = "net/minecraft/client/multiplayer/PlayerInfo";
    static final String RELAY = "neutron/bridge/TabRelay";
    private static final String OBJ = "Ljava/lang/Object;";

    /**
     * Releases starting with "26." use GuiGraphicsExtractor and all others use GuiGraphics; for
     * example, "1.21.4" gives net/minecraft/client/gui/GuiGraphics.
     */
    static String graphics(String release) {
        return GUI + (release.startsWith("26.") ? "GuiGraphicsExtractor" : "GuiGraphics");
    }

    /**
     * Builds an owner#name(desc) key for the overlay method. The "26." prefix also picks the
     * method name, and the descriptor uses the matching graphics class followed by int, Scoreboard
     * and Objective.
     */
    static String overlay(String release) {
        return TAB + (release.startsWith("26.") ? "#extractRenderState" : "#render")
                + "(L" + graphics(release) + ";ILnet/minecraft/world/scores/Scoreboard;"
                + "Lnet/minecraft/world/scores/Objective;)V";
    }

    /**
     * Pushes the token as a long constant, then invokes the named static relay method. Every
     * descriptor passed here ends in J, so the token is always the last argument.
     */
    private static InsnList call(long token, String name, String desc) {
        InsnList code = new InsnList();
        code.add(new LdcInsnNode(token));
        code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, RELAY, name, desc, false));
        return code;
    }

    /**
     * Prepends an early exit to m. It loads consecutive locals from slot first, one per opcode in
     * loads, calls the relay, and returns when the result is non-zero; zero jumps to the vanilla
     * label and the original body runs. The F_SAME frame describes the new jump target, and RETURN
     * fits the void methods guarded here.
     */
    private static void guard(MethodNode m, String name, String desc, long token,
                              int first, int... loads) {
        InsnList code = new InsnList();
        int arg = first;
        for (int load : loads) code.add(new VarInsnNode(load, arg++));
        code.add(call(token, name, desc));
        LabelNode vanilla = new LabelNode();
        code.add(new JumpInsnNode(Opcodes.IFEQ, vanilla));
        code.add(new InsnNode(Opcodes.RETURN));
        code.add(vanilla);
        code.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
        m.instructions.insert(code);
    }

    /**
     * Skips labels, line numbers and frames, which report a negative opcode. It returns the
     * nearest real instruction, or null at the start of the list.
     */
    private static AbstractInsnNode previous(AbstractInsnNode i) {
        do i = i.getPrevious();
        while (i != null && i.getOpcode() < 0);
        return i;
    }

    static void apply(ClassNode owner, MethodNode m, String release, NameResolver names,
                      long token) {
        String graphics = graphics(release);
        String fill = graphics + "#fill(IIIII)V";
        // The fill key and ping descriptor go through the resolver, so matching uses the runtime
        // names of the loaded classes.
        String pingDesc = "(L" + names.className(graphics) + ";IIIL"
                + names.className(INFO) + ";)V";
        String component = "L" + names.className("net/minecraft/network/chat/Component") + ";";
        // Each counter records the sites of one kind that were patched. list is the player list's
        // local slot, or -1 until found.
        int sections = 0;
        int fills = 0;
        int widths = 0;
        int pings = 0;
        int list = -1;
        // Walks a snapshot array, so instructions inserted during the walk are never visited.
        for (AbstractInsnNode insn : m.instructions.toArray()) {
            // Only the first ASTORE of a no-argument List getter on the owner becomes the list
            // slot, because after that list is non-negative.
            if (insn instanceof VarInsnNode astore && astore.getOpcode() == Opcodes.ASTORE
                    && list < 0
                    && previous(astore) instanceof MethodInsnNode listGetter
                    && listGetter.owner.equals(owner.name)
                    && listGetter.desc.equals("()Ljava/util/List;")) {
                list = astore.var;
            }
            // A null check on a Component field of the owner is a section site. The relay receives
            // the field value, a flag that is true only for the first site, and the token; IFNULL
            // then tests the object it returns.
            if (insn.getOpcode() == Opcodes.IFNULL
                    && previous(insn) instanceof FieldInsnNode componentField
                    && componentField.owner.equals(owner.name)
                    && componentField.desc.equals(component)) {
                InsnList section = new InsnList();
                section.add(new InsnNode(sections++ == 0
                        ? Opcodes.ICONST_1 : Opcodes.ICONST_0));
                section.add(call(token, "section", "(" + OBJ + "ZJ)" + OBJ));
                m.instructions.insertBefore(insn, section);
            }
            if (insn instanceof MethodInsnNode fillCall
                    && fillCall.owner.equals(names.owner(fill))
                    && fillCall.name.equals(names.memberName(fill))
                    && fillCall.desc.equals("(IIIII)V")) {
                // fill's last int argument is on top of the stack here, so background replaces it
                // with the int it returns.
                m.instructions.insertBefore(fillCall, call(token, "background", "(IJ)I"));
                fills++;
            }
            // Every BIPUSH 13 counts as the width site. The list slot must already be known,
            // because width receives the pushed int, the list and the token, and leaves the
            // adjusted int in its place.
            if (insn instanceof IntInsnNode push
                    && push.getOpcode() == Opcodes.BIPUSH && push.operand == 13) {
                if (list < 0) throw new IllegalArgumentException("Missing visible player list");
                InsnList width = new InsnList();
                width.add(new VarInsnNode(Opcodes.ALOAD, list));
                width.add(call(token, "width", "(ILjava/util/List;J)I"));
                m.instructions.insert(push, width);
                AbstractInsnNode i = push;
                // Looks back at most 16 real instructions for the IFEQ gate. The local load just
                // before that IFEQ gives the slot of the head flag.
                for (int j = 0; j < 16 && i != null && i.getOpcode() != Opcodes.IFEQ; j++) {
                    i = previous(i);
                }
                if (i == null || i.getOpcode() != Opcodes.IFEQ
                        || !(previous(i) instanceof VarInsnNode heads)) {
                    throw new IllegalArgumentException("Missing head layout gate");
                }
                // Searches further back for the ISTORE into that slot and inserts heads before it,
                // so every later load of the flag sees the relay's value.
                for (i = previous(heads); i != null
                        && (!(i instanceof VarInsnNode headStore)
                        || headStore.getOpcode() != Opcodes.ISTORE
                        || headStore.var != heads.var); i = previous(i)) {
                }
                if (i == null) throw new IllegalArgumentException("Missing head flag");
                m.instructions.insertBefore(i, call(token, "heads", "(ZJ)Z"));
                widths++;
            }
            if (insn instanceof MethodInsnNode pingCall
                    && pingCall.owner.equals(owner.name) && pingCall.desc.equals(pingDesc)) {
                // The ping helper is the owner method with the called name and descriptor;
                // orElseThrow fails if the owner does not declare it. Its guard loads locals 1 to
                // 5, skipping the instance in slot 0.
                MethodNode ping = owner.methods.stream()
                        .filter(p -> p.name.equals(pingCall.name)
                                && p.desc.equals(pingCall.desc))
                        .findFirst().orElseThrow();
                guard(ping, "ping", "(" + OBJ + "IIILjava/lang/Object;J)Z", token,
                        1, Opcodes.ALOAD, Opcodes.ILOAD, Opcodes.ILOAD,
                        Opcodes.ILOAD, Opcodes.ALOAD);
                pings++;
            }
        }
        // The expected shape is two sections, four fills, one width site and one ping call. Any
        // other count throws with the four numbers in the message, and the entry guard is not
        // added.
        if (sections != 2 || fills != 4 || widths != 1 || pings != 1) {
            throw new IllegalArgumentException(
                    "Unsupported Tab layout: " + sections + "/" + fills
                            + "/" + widths + "/" + pings);
        }
        // Added last, so it runs before every earlier insertion. Slots 0 to 4 hold the instance,
        // graphics, the int, the scoreboard and the objective, and a true result from scaled skips
        // the whole vanilla body.
        guard(m, "scaled", "(" + OBJ + OBJ + "I" + OBJ + OBJ + "J)Z", token,
                0, Opcodes.ALOAD, Opcodes.ALOAD, Opcodes.ILOAD,
                Opcodes.ALOAD, Opcodes.ALOAD);
    }

}
