/*
 * Finds the Forge or NeoForge boss bar progress hook inside a non-static render method and
 * rewrites the drawing that follows, so an observer can replace the native bar and title. sites
 * follows each hook call forward through several steps: the event store, the cancel or null test,
 * the drawBar call, the title block checked by nativeTitle, and the row update built from
 * getIncrement. It returns the conditional jump that skips drawing. apply then inserts code right
 * after that jump: it reports the boss, graphics and position, and jumps to the row update when
 * the observer returns a value. In the nullable variant canceledRow runs first, to carry the
 * hook's increment around the call.
 */
package neutron.adapter.common.events;

import java.util.ArrayList;
import java.util.List;

import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.FrameNode;
import neutron.shaded.asm.tree.IincInsnNode;
import neutron.shaded.asm.tree.JumpInsnNode;
import neutron.shaded.asm.tree.LabelNode;
import neutron.shaded.asm.tree.LookupSwitchInsnNode;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.shaded.asm.tree.TableSwitchInsnNode;
import neutron.shaded.asm.tree.VarInsnNode;
import neutron.spi.NameResolver;

// Matches the loader's boss bar event dispatch in front of drawBar by its exact instruction shape.
final class ForgeBossRowPatch extends BossRowsPatch {
    /**
     * Appended to the loader prefix chosen in sites to form the event class that the hook call
     * must return.
     */
    private static final String EVENT_SUFFIX =
        "/client/event/CustomizeGuiOverlayEvent$BossEventProgress";
    /**
     * Owner of the drawing calls: GuiGraphicsExtractor when the target symbol is an
     * extractRenderState method, otherwise GuiGraphics; it is also part of the required hook
     * descriptor.
     */
    private final String graphics;
    private static final String LERPING = "net/minecraft/client/gui/components/LerpingBossEvent";
    private static final String FONT = "net/minecraft/client/gui/Font";
    private static final String COMPONENT = "net/minecraft/network/chat/Component";
    /**
     * Matchers for the two INVOKEVIRTUAL calls in the title block, which nativeTitle takes in this
     * order, and for the final text call.
     */
    private final ModernZoomPatch.Call name;
    private final ModernZoomPatch.Call width;
    private final ModernZoomPatch.Call label;
    /**
     * Selects the Forge variant whose hook may return null: a null test stands in for the
     * isCanceled test, and apply runs canceledRow first.
     */
    private final boolean nullable;

    ForgeBossRowPatch(String symbol, NameResolver names, boolean nullable) {
        super(symbol, names);
        this.nullable = nullable;
        String getName =
            "net/minecraft/world/BossEvent#getName()Lnet/minecraft/network/chat/Component;";
        // The matched call names LerpingBossEvent as its owner, so only the member name and
        // descriptor are resolved from the BossEvent declaration.
        this.name = new ModernZoomPatch.Call(LERPING, names.memberName(getName),
            names.descriptor(getName));
        this.width = new ModernZoomPatch.Call(names,
            FONT + "#width(Lnet/minecraft/network/chat/FormattedText;)I");
        boolean extract = symbol.contains("#extractRenderState");
        this.graphics = "net/minecraft/client/gui/GuiGraphics" + (extract ? "Extractor" : "");
        // The descriptor is built without a return type; the void form is used if the resolver
        // knows it, else the int form, and nativeTitle reads this choice back from label.desc().
        String method = graphics + (extract ? "#text" : "#drawString") + "(L" + FONT
            + ";L" + COMPONENT + ";III)";
        this.label = new ModernZoomPatch.Call(names,
            method + (names.has(method + "V") ? "V" : "I"));
    }

    @Override List<AbstractInsnNode> sites(MethodNode method) {
        // Static methods are skipped because the pattern needs ALOAD 0 as the receiver of drawBar.
        if ((method.access & Opcodes.ACC_STATIC) != 0) return List.of();
        ArrayList<AbstractInsnNode> sites = new ArrayList<>();
        for (AbstractInsnNode n : method.instructions) {
            if (!(n instanceof MethodInsnNode post) || post.getOpcode() != Opcodes.INVOKESTATIC
                || !"onCustomizeBossEventProgress".equals(post.name)) continue;
            // Only the two loader hook classes are accepted, and the prefix chosen here also fixes
            // the expected event type.
            String loader = switch (post.owner) {
                case "net/minecraftforge/client/ForgeHooksClient" -> "net/minecraftforge";
                case "net/neoforged/neoforge/client/ClientHooks" -> "net/neoforged/neoforge";
                default -> null;
            };
            // The null-returning form is matched only for the Forge hook, and only in methods
            // without exception handlers.
            if (loader == null || nullable && (
                !post.owner.equals("net/minecraftforge/client/ForgeHooksClient")
                    || !method.tryCatchBlocks.isEmpty())) continue;
            String eventType = loader + EVENT_SUFFIX;
            if (!post.desc.equals("(L" + graphics + ";L"
                + "com/mojang/blaze3d/platform/Window;L" + LERPING + ";III)L" + eventType + ";")) continue;
            // The hook result must be stored to a local at once; that slot identifies the later
            // reads of the event.
            if (!(next(post) instanceof VarInsnNode event) || event.getOpcode() != Opcodes.ASTORE)
                continue;
            AbstractInsnNode read = next(event);
            // Walks forward, stopping at the first jump, until it finds a reload of the event
            // followed by a jump (nullable) or by isCanceled(); if a jump comes first, the check
            // below rejects the site.
            while (read != null && !(read instanceof JumpInsnNode) &&
                (!local(read, Opcodes.ALOAD, event.var) ||
                    (nullable ? !(next(read) instanceof JumpInsnNode)
                        : !eventCall(next(read), eventType, "isCanceled", "()Z"))))
                read = next(read);
            if (!local(read, Opcodes.ALOAD, event.var)) continue;
            AbstractInsnNode branch = nullable ? next(read) : next(next(read));
            if (!(branch instanceof JumpInsnNode skip) || skip.getOpcode() !=
                (nullable ? Opcodes.IFNULL : Opcodes.IFNE)) continue;
            // canceledRow leaves an int on the stack from the hook call down to this jump, so
            // nothing in between may branch, switch, throw, return or carry a frame marking a
            // branch target.
            if (nullable && !straightLine(post, skip)) continue;
            AbstractInsnNode self = next(skip);
            // The fall-through path must be exactly this, graphics, x, y, boss and drawBar,
            // because apply finds these four loads at fixed offsets after the jump.
            if (!local(self, Opcodes.ALOAD, 0) || !local(next(self), Opcodes.ALOAD, 1)) continue;
            AbstractInsnNode x = next(next(self));
            if (!(x instanceof VarInsnNode) || x.getOpcode() != Opcodes.ILOAD ||
                    !(next(x) instanceof VarInsnNode y) || y.getOpcode() != Opcodes.ILOAD ||
                    !(next(y) instanceof VarInsnNode boss) ||
                    boss.getOpcode() != Opcodes.ALOAD || !drawBar.matches(next(boss)))
                continue;
            // The jump target must open the row update with ILOAD row. The nullable form also
            // needs an expanded empty-stack frame there, whose locals canceledRow copies, and a
            // straight line from the jump to the target.
            AbstractInsnNode increment = next(skip.label);
            if (!(increment instanceof VarInsnNode row) || row.getOpcode() != Opcodes.ILOAD ||
                    (nullable && (joinFrame(skip.label) == null || !straightLine(skip, skip.label))) ||
                    !nativeTitle(next(boss), increment, row.var))
                continue;
            // The row update must read row = row + event.getIncrement(), ending in an ISTORE to
            // the same slot; canceledRow counts these four instructions to find the store.
            if (!local(next(increment), Opcodes.ALOAD, event.var) ||
                    !eventCall(next(next(increment)), eventType, "getIncrement", "()I") ||
                    next(next(next(increment))).getOpcode() != Opcodes.IADD ||
                    !local(next(next(next(next(increment)))), Opcodes.ISTORE, row.var)) continue;
            // The skip jump is the site: apply inserts code after it and uses its label as the
            // bypass target.
            sites.add(skip);
        }
        return sites;
    }

    /**
     * Walks raw successors, labels and frames included, from just after start up to end; running
     * off the list without meeting end also fails.
     */
    private static boolean straightLine(AbstractInsnNode start, AbstractInsnNode end) {
        for (AbstractInsnNode n = start.getNext(); n != end; n = n.getNext()) {
            if (n == null || n instanceof FrameNode || n instanceof JumpInsnNode ||
                    n instanceof TableSwitchInsnNode || n instanceof LookupSwitchInsnNode ||
                    n.getOpcode() == Opcodes.ATHROW ||
                    n.getOpcode() >= Opcodes.IRETURN && n.getOpcode() <= Opcodes.RETURN) return false;
        }
        return true;
    }

    /**
     * Looks only at the pseudo-instructions (negative opcodes) just after the label and returns
     * the first full F_NEW frame with an empty stack, or null; its locals are copied into the
     * frames canceledRow creates.
     */
    private static FrameNode joinFrame(LabelNode label) {
        for (AbstractInsnNode n = label.getNext(); n != null && n.getOpcode() < 0; n = n.getNext())
            if (n instanceof FrameNode f && f.type == Opcodes.F_NEW && f.stack.isEmpty()) return f;
        return null;
    }

    /**
     * Pushes and pops a string tagged with the session and edge, leaving the stack unchanged while
     * marking the edges of inserted code.
     */
    static void marker(MethodNode code, String session, String edge) {
        code.visitLdcInsn(session + "/bossbar/" + edge);
        code.visitInsn(Opcodes.POP);
    }

    // Records the increment passed to the hook; when the hook returns no event,
    // the row is still advanced by it and execution resumes after the row store.
    private void canceledRow(MethodNode method, JumpInsnNode skip, String session) {
        // sites guaranteed that the label is followed by ILOAD row and the four-instruction row
        // update, so these casts and offsets hold.
        VarInsnNode row = (VarInsnNode) next(skip.label);
        AbstractInsnNode storeRow = next(next(next(next(row)))); // ALOAD event, getIncrement, IADD, ISTORE.
        // Walks back from the jump to the nearest Forge hook call; sites checked that it lies in a
        // straight line before the jump.
        AbstractInsnNode post = skip.getPrevious();
        while (!(post instanceof MethodInsnNode m) ||
            !m.owner.equals("net/minecraftforge/client/ForgeHooksClient") ||
            !m.name.equals("onCustomizeBossEventProgress")) post = post.getPrevious();
        // The increment is the hook's last int argument, on top of the stack; DUP plus record
        // hands a copy to the bridge and leaves the call's arguments intact.
        MethodNode code = new MethodNode();
        marker(code, session, "start");
        code.visitInsn(Opcodes.DUP);
        code.visitMethodInsn(Opcodes.INVOKESTATIC,
            "neutron/bridge/ForgeBossIncrementV1", "record", "(I)V", false);
        marker(code, session, "end");
        method.instructions.insertBefore(post, code.instructions);
        // After the call, take pushes the value back and SWAP puts it under the event. The
        // original ASTORE then stores the event and leaves the int on the stack until the null
        // test.
        code = new MethodNode();
        marker(code, session, "start");
        code.visitMethodInsn(Opcodes.INVOKESTATIC,
            "neutron/bridge/ForgeBossIncrementV1", "take", "()I", false);
        code.visitInsn(Opcodes.SWAP);
        marker(code, session, "end");
        method.instructions.insert(post, code.instructions);
        // Label placed right after the row store, with the join frame's locals and an empty stack,
        // as the resume point for the null path.
        LabelNode resumed = new LabelNode();
        Object[] locals = joinFrame(skip.label).local.toArray();
        code = new MethodNode();
        marker(code, session, "start");
        code.instructions.add(resumed);
        code.visitFrame(Opcodes.F_NEW, locals.length, locals, 0, null);
        marker(code, session, "end");
        method.instructions.insert(storeRow, code.instructions);
        LabelNode visible = new LabelNode();
        // Before the null test the stack is [int, event], and DUP with IFNONNULL branches on the
        // event. On the null path it pops the event, adds the int to row and jumps past the store:
        // row 40 with increment 19 gives 59, and getIncrement is never called. On the non-null
        // path the frame declares [int, event], SWAP and POP drop the int, and the original IFNULL
        // sees only the event.
        code = new MethodNode();
        marker(code, session, "start");
        code.visitInsn(Opcodes.DUP);
        code.instructions.add(new JumpInsnNode(Opcodes.IFNONNULL, visible));
        code.visitInsn(Opcodes.POP);
        code.visitVarInsn(Opcodes.ILOAD, row.var);
        code.visitInsn(Opcodes.IADD);
        code.visitVarInsn(Opcodes.ISTORE, row.var);
        code.instructions.add(new JumpInsnNode(Opcodes.GOTO, resumed));
        code.instructions.add(visible);
        code.visitFrame(Opcodes.F_NEW, locals.length, locals, 2,
            new Object[] { Opcodes.INTEGER,
                "net/minecraftforge/client/event/CustomizeGuiOverlayEvent$BossEventProgress"});
        code.visitInsn(Opcodes.SWAP);
        code.visitInsn(Opcodes.POP);
        marker(code, session, "end");
        method.instructions.insertBefore(skip, code.instructions);
    }

    /**
     * Opcode shape of the title block after drawBar. The first INVOKEVIRTUAL must match name and
     * the second width. The block computes a/2 - b/2 (320 and 60 give 130) and subtracts a BIPUSH
     * constant from another int. It ends by loading graphics, two field reads, the stored text and
     * two ints for the text call.
     */
    private static final int[] TITLE = {
        Opcodes.ALOAD, Opcodes.INVOKEVIRTUAL, Opcodes.ASTORE, Opcodes.ALOAD,
        Opcodes.GETFIELD, Opcodes.GETFIELD, Opcodes.ALOAD, Opcodes.INVOKEVIRTUAL,
        Opcodes.ISTORE, Opcodes.ILOAD, Opcodes.ICONST_2, Opcodes.IDIV, Opcodes.ILOAD,
        Opcodes.ICONST_2, Opcodes.IDIV, Opcodes.ISUB, Opcodes.ISTORE, Opcodes.ILOAD,
        Opcodes.BIPUSH, Opcodes.ISUB, Opcodes.ISTORE, Opcodes.ALOAD,
        Opcodes.ALOAD, Opcodes.GETFIELD, Opcodes.GETFIELD, Opcodes.ALOAD,
        Opcodes.ILOAD, Opcodes.ILOAD};

    /**
     * Steps from drawBar through TITLE, checking each opcode, and matches the two INVOKEVIRTUALs
     * to name and then width. It then expects LDC before an int-returning label call or ICONST_M1
     * before a void one, the label call itself, a POP of its int result, an optional IINC of the
     * row slot by exactly 19, and finally the increment instruction.
     */
    private boolean nativeTitle(AbstractInsnNode drawBar, AbstractInsnNode increment, int row) {
        AbstractInsnNode n = drawBar;
        var calls = List.of(this.name, this.width).iterator();
        for (int opcode : TITLE) {
            if ((n = next(n)) == null || n.getOpcode() != opcode) return false;
            if (opcode == Opcodes.INVOKEVIRTUAL && !calls.next().matches(n)) return false;
        }
        boolean returnsWidth = label.desc().endsWith("I");
        if ((n = next(n)).getOpcode() !=
            (returnsWidth ? Opcodes.LDC : Opcodes.ICONST_M1)) return false;
        if (!label.matches(next(n))) return false;
        n = next(next(n));
        if (returnsWidth) {
            if (n.getOpcode() != Opcodes.POP) return false;
            n = next(n);
        } if (n instanceof IincInsnNode extra && extra.var == row && extra.incr == 19) {
            n = next(n);
        } return n == increment;
    }

    /**
     * True only for a VarInsnNode with this opcode and slot; a null node yields false.
     */
    private static boolean local(AbstractInsnNode n, int opcode, int slot) {
        return n instanceof VarInsnNode v && v.getOpcode() == opcode && v.var == slot;
    }

    /**
     * True only for an INVOKEVIRTUAL with exactly this owner, name and descriptor; anything else,
     * null included, yields false.
     */
    private static boolean eventCall(AbstractInsnNode n, String owner, String name, String desc) {
        return n instanceof MethodInsnNode m && m.getOpcode() == Opcodes.INVOKEVIRTUAL &&
            m.owner.equals(owner) && m.name.equals(name) && m.desc.equals(desc);
    }

    /**
     * In the nullable variant canceledRow runs first. It inserts code only around the hook call,
     * before the jump and after the row store, so the instructions after the jump keep their
     * offsets.
     */
    @Override void apply(MethodNode method, AbstractInsnNode site, String session) {
        JumpInsnNode skip = (JumpInsnNode) site;
        if (nullable) canceledRow(method, skip, session);
        // sites fixed the fall-through order as this, graphics, x, y and boss.
        AbstractInsnNode graphics = next(next(skip));
        AbstractInsnNode x = next(graphics);
        AbstractInsnNode y = next(x);
        AbstractInsnNode boss = next(y);
        MethodNode code = new MethodNode();
        code.visitLdcInsn(session + "/bossbar/start");
        code.visitInsn(Opcodes.POP);
        code.visitLdcInsn(session);
        code.visitLdcInsn("bossbar");
        neutron.shaded.asm.tree.InsnList nodes = code.instructions;
        code.visitInsn(Opcodes.ICONST_5);
        code.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
        // Array slots 1 to 4 hold boss, graphics, x and y, while slot 0 is left null for the
        // observer to fill.
        int index = 1;
        for (AbstractInsnNode input : List.of(boss, graphics, x, y)) {
            code.visitInsn(Opcodes.DUP);
            code.visitInsn(Opcodes.ICONST_0 + index++);
            // Each load is cloned because an ASM instruction node can belong to only one list; int
            // loads are boxed to fit the Object array.
            nodes.add(input.clone(null));
            if (input.getOpcode() == Opcodes.ILOAD)
                code.visitMethodInsn(Opcodes.INVOKESTATIC,
                    "java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;", false);
            code.visitInsn(Opcodes.AASTORE);
        } code.visitInsn(Opcodes.DUP_X2);
        // DUP_X2 kept a copy of the array beneath the three observe arguments, so after the call
        // that copy is on top for AALOAD.
        code.visitMethodInsn(Opcodes.INVOKESTATIC,
            "neutron/bridge/ModernEventBridgeV1", "observe",
            "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)V", false);
        // Element 0 is the observer's result. A non-null value jumps to the skip target, bypassing
        // drawBar and the title; null falls through to the native drawing.
        code.visitInsn(Opcodes.ICONST_0);
        code.visitInsn(Opcodes.AALOAD);

        // Finds the last real instruction before the skip target, passing over labels, frames and
        // line numbers.
        AbstractInsnNode tail = skip.label.getPrevious();
        while (tail.getOpcode() < 0) tail = tail.getPrevious();
        // The jump bypasses an IINC that ends the native block, so the same step is applied here
        // only when element 0 is non-null: nonNull gives 1 or 0, which is multiplied by incr and
        // added to the slot. For example, row 40 becomes 59 or stays 40.
        if (tail instanceof IincInsnNode extra) {
            code.visitInsn(Opcodes.DUP);
            code.visitMethodInsn(Opcodes.INVOKESTATIC,
                "java/util/Objects", "nonNull", "(Ljava/lang/Object;)Z", false);
            code.visitIntInsn(Opcodes.BIPUSH, extra.incr);
            code.visitInsn(Opcodes.IMUL);
            code.visitVarInsn(Opcodes.ILOAD, extra.var);
            code.visitInsn(Opcodes.IADD);
            code.visitVarInsn(Opcodes.ISTORE, extra.var);
        } code.instructions.add(new JumpInsnNode(Opcodes.IFNONNULL, skip.label));
        code.visitLdcInsn(session + "/bossbar/end");
        code.visitInsn(Opcodes.POP);
        method.instructions.insert(skip, code.instructions);
    }
}
