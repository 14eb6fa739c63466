/*
 * Finds the title and subtitle text draws in a HUD title-rendering method by matching exact
 * instruction shapes, then wraps each draw in a bridge call that may skip it. The constructor
 * resolves every member symbol once, for one of three shapes: the Forge overlay method, the legacy
 * layout with a backdrop call before the text, and the other ActionBarLayout variants. lines()
 * scans the method's real instructions for draw calls, line() and forgeLine() check the operands
 * before each call, and only a title-then-subtitle pair is accepted. sites() exposes where each
 * matched line starts. apply() inserts the capture before each start and a join label before each
 * line's cleanup load.
 */
package neutron.adapter.common.events;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.commons.AnalyzerAdapter;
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

final class TitlesPatch {
    /**
     * True for the legacy layout and, because Forge forces that layout, for the Forge method as
     * well.
     */
    private final boolean legacy;
    private final boolean forge;
    /**
     * Copied from the layout; it decides whether a POP must sit between the draw call and the
     * cleanup load.
     */
    private final boolean matrix;
    private final ModernZoomPatch.Call draw;
    /**
     * Resolved for the legacy layout, Forge included; forgeLine never reads it.
     */
    private final ModernZoomPatch.Call backdrop;
    private final ModernZoomPatch.Call width;
    /**
     * Resolved only for Forge, where the text and font come from calls rather than locals.
     */
    private final ModernZoomPatch.Call visual;
    private final ModernZoomPatch.Call getFont;
    /**
     * Class expected to own the title and subtitle fields in matched GETFIELDs.
     */
    private final String owner;
    private final String title;
    private final String subtitle;
    private final String component;

    TitlesPatch(HookSpec spec, NameResolver names) {
        forge = "net/minecraftforge/client/gui/overlay/ForgeGui#renderTitle(IIFLnet/minecraft/client/gui/GuiGraphics;)V"
                .equals(spec.methodSymbol());
        // Takes the first layout whose titles method is this hook's method and whose pose symbol
        // the resolver knows; if none matches, orElseThrow throws NoSuchElementException and no
        // patch is built.
        var layout = forge ? ActionBarLayout.LEGACY : Arrays.stream(ActionBarLayout.values())
                .filter(value -> value.titlesMethod().equals(spec.methodSymbol()) && names.has(value.pose()))
                .findFirst().orElseThrow();
        legacy = layout == ActionBarLayout.LEGACY;
        matrix = layout.matrix();
        var sequence = "Lnet/minecraft/util/FormattedCharSequence;";
        draw = new ModernZoomPatch.Call(names, forge
                ? "net/minecraft/client/gui/GuiGraphics#drawString(Lnet/minecraft/client/gui/Font;" + sequence + "IIIZ)I"
                : layout.vanillaDraw());
        backdrop = legacy ? new ModernZoomPatch.Call(names,
                "net/minecraft/client/gui/Gui#drawBackdrop(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/gui/Font;III)V") : null;
        width = new ModernZoomPatch.Call(names, "net/minecraft/client/gui/Font#width(Lnet/minecraft/network/chat/FormattedText;)I");
        visual = forge ? new ModernZoomPatch.Call(names, "net/minecraft/network/chat/Component#getVisualOrderText()" + sequence) : null;
        getFont = forge ? new ModernZoomPatch.Call(names, layout.hud() + "#getFont()Lnet/minecraft/client/gui/Font;") : null;
        var field = layout.hud() + "#title";
        owner = forge ? "net/minecraftforge/client/gui/overlay/ForgeGui" : names.owner(field);
        component = names.descriptor(field);
        title = names.memberName(field);
        subtitle = names.memberName(layout.hud() + "#subtitle");
    }

    /**
     * start is the first instruction skipped and cleanup is the load that the skipped path resumes
     * at; the ints are local slots, with font and width -1 in the Forge shape.
     */
    private record Line(AbstractInsnNode start, AbstractInsnNode cleanup, int graphics,
                        int font, int width, int color, boolean subtitle) {
    }

    private static boolean local(AbstractInsnNode node, int opcode, int slot) {
        return node instanceof VarInsnNode variable && variable.getOpcode() == opcode && variable.var == slot;
    }

    private static boolean pattern(List<AbstractInsnNode> code, int start, int... opcodes) {
        // An out-of-range window returns false instead of throwing, so callers can probe near
        // either end of the list or with a negative start.
        if (start < 0 || start + opcodes.length > code.size()) return false;
        for (int i = 0; i < opcodes.length; i++) if (code.get(start + i).getOpcode() != opcodes[i]) return false;
        return true;
    }

    private boolean field(AbstractInsnNode node, String name) {
        return node instanceof FieldInsnNode field && owner.equals(field.owner)
                && name.equals(field.name) && component.equals(field.desc);
    }

    private static boolean baseline(AbstractInsnNode node, boolean subtitle) {
        // The subtitle pushes the constant 5 and the title pushes -10 with BIPUSH; this must agree
        // with the field read.
        return subtitle ? node.getOpcode() == Opcodes.ICONST_5
                : node instanceof IntInsnNode push && push.getOpcode() == Opcodes.BIPUSH && push.operand == -10;
    }

    private static boolean white(AbstractInsnNode node) {
        return node instanceof LdcInsnNode value && Integer.valueOf(0xFFFFFF).equals(value.cst);
    }

    private Line line(List<AbstractInsnNode> code, int call) {
        // The draw call sits a fixed number of real instructions after the line start: 19 for
        // Forge, 12 for legacy and 11 otherwise.
        int start = call - (forge ? 19 : legacy ? 12 : 11);
        if (start < 0 || !draw.matches(code.get(call))) return null;
        if (forge) return forgeLine(code, start, call);
        // Common prefix: graphics from slot 1, the font local, this, the title or subtitle field,
        // then the width local negated and halved.
        if (!(pattern(code, start, Opcodes.ALOAD, Opcodes.ALOAD, Opcodes.ALOAD, Opcodes.GETFIELD,
                Opcodes.ILOAD, Opcodes.INEG, Opcodes.ICONST_2, Opcodes.IDIV)
                && local(code.get(start), Opcodes.ALOAD, 1)
                && local(code.get(start + 2), Opcodes.ALOAD, 0))) return null;
        boolean subtitle = field(code.get(start + 3), this.subtitle);
        if (!(subtitle || field(code.get(start + 3), title)) || !baseline(code.get(start + 8), subtitle)) return null;
        int font = ((VarInsnNode) code.get(start + 1)).var;
        int width = ((VarInsnNode) code.get(start + 4)).var;
        // Non-legacy code passes width again at start + 9; legacy instead has 0xFFFFFF at start +
        // 9 and an IOR at start + 11. Both have the colour load at start + 10, which makes the
        // cast below safe.
        if (!(legacy || local(code.get(start + 9), Opcodes.ILOAD, width)) || !pattern(code, start + 10, Opcodes.ILOAD)) return null;
        int color = ((VarInsnNode) code.get(start + 10)).var;
        if (legacy && !(white(code.get(start + 9)) && code.get(start + 11).getOpcode() == Opcodes.IOR)) return null;
        if (legacy) {
            // Legacy draws a backdrop first, in the nine instructions before, from the same font,
            // baseline, width and colour. Moving start back makes the skip cover both the backdrop
            // and the text.
            start -= 9;
            if (!(pattern(code, start, Opcodes.ALOAD, Opcodes.ALOAD, Opcodes.ALOAD)
                    && local(code.get(start), Opcodes.ALOAD, 0)
                    && local(code.get(start + 1), Opcodes.ALOAD, 1)
                    && local(code.get(start + 2), Opcodes.ALOAD, font)
                    && baseline(code.get(start + 3), subtitle)
                    && local(code.get(start + 4), Opcodes.ILOAD, width)
                    && white(code.get(start + 5))
                    && local(code.get(start + 6), Opcodes.ILOAD, color)
                    && pattern(code, start + 7, Opcodes.IOR)
                    && backdrop.matches(code.get(start + 8)))) return null;
        }
        // Without matrix, a POP drops the draw's int result, so the resume load sits one
        // instruction further; either way the cleanup must be an ALOAD.
        int cleanup = call + (matrix ? 1 : 2);
        if (!((matrix || pattern(code, call + 1, Opcodes.POP))
                && pattern(code, cleanup, Opcodes.ALOAD))) return null;
        return new Line(code.get(start), code.get(cleanup), 1, font, width, color, subtitle);
    }

    private Line forgeLine(List<AbstractInsnNode> code, int start, int call) {
        // Forge builds every argument from this: graphics in slot 4, this.font, the field's visual
        // order text, then the same field's width via getFont(), negated and halved.
        if (!(pattern(code, start, Opcodes.ALOAD, Opcodes.ALOAD, Opcodes.GETFIELD, Opcodes.ALOAD,
                Opcodes.GETFIELD, Opcodes.INVOKEINTERFACE, Opcodes.ALOAD, Opcodes.INVOKEVIRTUAL,
                Opcodes.ALOAD, Opcodes.GETFIELD, Opcodes.INVOKEVIRTUAL, Opcodes.INEG,
                Opcodes.ICONST_2, Opcodes.IDIV)
                && local(code.get(start), Opcodes.ALOAD, 4))) return null;
        // Offsets 1, 3, 6 and 8 are the ALOAD 0 receivers of the font field, the first field read,
        // getFont() and the second field read.
        for (int index : new int[] {1, 3, 6, 8})
            if (!local(code.get(start + index), Opcodes.ALOAD, 0)) return null;
        // These casts cannot fail, because pattern() already proved GETFIELD and invoke opcodes
        // here, which ASM stores as FieldInsnNode and MethodInsnNode.
        var field = (FieldInsnNode) code.get(start + 2);
        var visual = (MethodInsnNode) code.get(start + 5);
        var font = (MethodInsnNode) code.get(start + 7);
        boolean subtitle = field(code.get(start + 4), this.subtitle);
        // Both field reads must name the same field. The tail from start + 14 must be the
        // baseline, 0xFFFFFF, the colour load, IOR, ICONST_1, the draw call, POP and the resume
        // ALOAD at call + 2.
        if (!field(code.get(start + 4), subtitle ? this.subtitle : title)
                || !field(code.get(start + 9), subtitle ? this.subtitle : title)
                || !owner.equals(field.owner) || !"font".equals(field.name)
                || !"Lnet/minecraft/client/gui/Font;".equals(field.desc)
                || !this.visual.owner().equals(visual.owner) || !this.visual.name().equals(visual.name)
                || !this.visual.desc().equals(visual.desc)
                || !owner.equals(font.owner) || !getFont.name().equals(font.name)
                || !getFont.desc().equals(font.desc)
                || !width.matches(code.get(start + 10))
                || !baseline(code.get(start + 14), subtitle)
                || !white(code.get(start + 15))
                || !pattern(code, start + 16, Opcodes.ILOAD, Opcodes.IOR, Opcodes.ICONST_1,
                Opcodes.INVOKEVIRTUAL, Opcodes.POP, Opcodes.ALOAD)) return null;
        return new Line(code.get(start), code.get(call + 2), 4, -1, -1,
                ((VarInsnNode) code.get(start + 16)).var, subtitle);
    }

    private List<Line> lines(MethodNode method) {
        var code = new ArrayList<AbstractInsnNode>();
        // Pseudo instructions have negative opcodes and are dropped, so the fixed offsets count
        // only real instructions.
        for (var instruction : method.instructions) if (instruction.getOpcode() >= 0) code.add(instruction);
        var found = new ArrayList<Line>();
        for (int i = 0; i < code.size(); i++) {
            var line = line(code, i);
            if (line != null) found.add(line);
        }
        // Anything but exactly one title line followed by one subtitle line yields nothing, so
        // neither sites() nor apply() touches such a method.
        return found.size() == 2 && !found.get(0).subtitle && found.get(1).subtitle ? found : List.of();
    }

    List<AbstractInsnNode> sites(MethodNode method) {
        return lines(method).stream().map(Line::start).toList();
    }

    void apply(MethodNode method, String session, String owner) {
        for (var line : lines(method)) {
            // Replays the instructions before the line into a fresh analyser to learn the stack
            // and locals there; this repeats per line because earlier insertions changed the
            // method.
            var state = new AnalyzerAdapter(owner, method.access, method.name, method.desc, null);
            for (var instruction : method.instructions) {
                if (instruction == line.start) break;
                instruction.accept(state);
            }
            // The join frame below declares an empty stack, so a line that starts with values on
            // the stack cannot be wrapped and is rejected with an exception.
            if (!state.stack.isEmpty()) throw new IllegalArgumentException("unexpected title draw stack");
            var locals = new ArrayList<>();
            for (int i = 0; i < state.locals.size(); i++) {
                var local = state.locals.get(i);
                locals.add(local);
                // AnalyzerAdapter lists a long or double as two entries, the second TOP, while an
                // F_NEW frame uses one entry, so the next entry is skipped. For [this, LONG, TOP,
                // I] the frame gets [this, LONG, I].
                if (Opcodes.LONG.equals(local) || Opcodes.DOUBLE.equals(local)) i++;
            }
            // Reports the line; a non-null args[0] returned by the bridge skips the vanilla draw.
            var capture = new MethodNode();
            marker(capture, session, "start");
            capture.visitLdcInsn(session);
            capture.visitLdcInsn("titles");
            // Seven elements: index 0 stays null for the bridge to fill, and indices 1 to 6 hold
            // this, graphics, font, width, colour and the subtitle flag.
            capture.visitIntInsn(Opcodes.BIPUSH, 7);
            capture.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
            for (int i = 1; i <= 6; i++) {
                capture.visitInsn(Opcodes.DUP);
                capture.visitIntInsn(Opcodes.BIPUSH, i);
                switch (i) {
                    case 1 -> capture.visitVarInsn(Opcodes.ALOAD, 0);
                    case 2 -> capture.visitVarInsn(Opcodes.ALOAD, line.graphics);
                    case 3 -> {
                        capture.visitVarInsn(Opcodes.ALOAD, forge ? 0 : line.font);
                        if (forge) capture.visitFieldInsn(Opcodes.GETFIELD, this.owner, "font",
                                "Lnet/minecraft/client/gui/Font;");
                    }
                    case 4 -> {
                        // Forge has no width local, so -1 is reported in its place.
                        if (forge) capture.visitInsn(Opcodes.ICONST_M1);
                        else capture.visitVarInsn(Opcodes.ILOAD, line.width);
                    }
                    case 5 -> {
                        capture.visitVarInsn(Opcodes.ILOAD, line.color);
                        // Legacy reports the colour already ORed with 0xFFFFFF, the same value its
                        // draw used.
                        if (legacy) {
                            capture.visitLdcInsn(0xFFFFFF);
                            capture.visitInsn(Opcodes.IOR);
                        }
                    }
                    case 6 -> capture.visitInsn(line.subtitle ? Opcodes.ICONST_1 : Opcodes.ICONST_0);
                }
                if (i == 4 || i == 5) capture.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Integer",
                        "valueOf", "(I)Ljava/lang/Integer;", false);
                if (i == 6) capture.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Boolean",
                        "valueOf", "(Z)Ljava/lang/Boolean;", false);
                capture.visitInsn(Opcodes.AASTORE);
            }
            // The stack is [session, "titles", array]; DUP_X2 keeps a copy of the array beneath,
            // so element 0 can be read after observe returns.
            capture.visitInsn(Opcodes.DUP_X2);
            capture.visitMethodInsn(Opcodes.INVOKESTATIC, "neutron/bridge/ModernEventBridgeV1", "observe",
                    "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)V", false);
            capture.visitInsn(Opcodes.ICONST_0);
            capture.visitInsn(Opcodes.AALOAD);
            var skip = new LabelNode();
            // IFNONNULL consumes element 0; a null falls through into the original draw code.
            capture.instructions.add(new JumpInsnNode(Opcodes.IFNONNULL, skip));
            marker(capture, session, "end");
            // Inserting before start means that for legacy the capture also precedes the backdrop
            // call.
            method.instructions.insertBefore(line.start, capture.instructions);
            var join = new MethodNode();
            marker(join, session, "start");
            join.instructions.add(skip);
            // The skip label becomes a jump target and so needs a frame; it repeats the locals
            // seen at the line start, with an empty stack.
            join.instructions.add(new FrameNode(Opcodes.F_NEW, locals.size(), locals.toArray(), 0, null));
            marker(join, session, "end");
            // Placed before cleanup, the label joins the jump with the fall-through path after the
            // draw and its POP.
            method.instructions.insertBefore(line.cleanup, join.instructions);
        }
    }

    private static void marker(MethodNode method, String session, String edge) {
        // Pushes and pops a string naming the session and edge, a stack-neutral marker that
        // brackets each inserted block.
        method.visitLdcInsn(session + "/titles/" + edge);
        method.visitInsn(Opcodes.POP);
    }
}
