/*
 * Rewrites the bytecode of one menu-drawing method so that each matched drawing step first asks
 * Bridge.styleMenu whether it will draw that part itself. The static apply entry first checks that
 * the owning class declares the instance fields a hook will read. It then picks a strategy: guard
 * a pair of tile calls or a single call, short-circuit the whole method at its start, or skip a
 * begin-to-flush quad block. Every strategy pushes this, a part number, four ints, a flag int and
 * a label, then calls styleMenu, and falls back to the untouched instructions when it returns
 * false.
 */
package neutron.core.hook;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import neutron.core.mapping.Mappings;
import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.ClassNode;
import neutron.shaded.asm.tree.FieldInsnNode;
import neutron.shaded.asm.tree.FrameNode;
import neutron.shaded.asm.tree.InsnList;
import neutron.shaded.asm.tree.InsnNode;
import neutron.shaded.asm.tree.IntInsnNode;
import neutron.shaded.asm.tree.JumpInsnNode;
import neutron.shaded.asm.tree.LabelNode;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.shaded.asm.tree.VarInsnNode;

final class MenuStylePatch {
    /**
     * Signature of Bridge.styleMenu as the helpers build it: receiver, part number, four ints of
     * position or size, a flag int and a label that may be null. It returns true when the bridge
     * drew the part and the original code must be skipped.
     */
    static final String DESCRIPTOR = "(Ljava/lang/Object;IIIIIILjava/lang/String;)Z";

    private final Mappings mappings;
    private final ClassNode owner;
    /**
     * The method whose instruction list every helper searches and edits in place; owner is the
     * class declaring it, whose fields are read through local 0.
     */
    private final MethodNode method;

    /**
     * Builds the descriptor of a method taking the mapped main game class and two ints, resolving
     * the class name through the mappings.
     */
    static String buttonDescriptor(Mappings m) {
        return "(L" + Mappings.GameClass.MINECRAFT.internalName(m) + ";II)V";
    }

    private MenuStylePatch(Mappings mappings, ClassNode owner, MethodNode method) {
        this.mappings = mappings;
        this.owner = owner;
        this.method = method;
    }

    /**
     * Each call gets a fresh instance bound to one method. The result is true only when the chosen
     * strategy found its pattern and inserted code.
     */
    static boolean apply(Mappings m, ClassNode owner, MethodNode method, GameTransformer.Hook hook) {
        return new MenuStylePatch(m, owner, method).apply(hook);
    }

    private boolean apply(GameTransformer.Hook hook) {
        // A hook is refused unless the owner declares, as non-static fields with the given
        // descriptors, every field its inserted code later reads with GETFIELD. MENU_WORLD and the
        // default case read no fields, so they need no check.
        if ((hook == GameTransformer.Hook.MENU_DIRT
                && !hasFields("I", Mappings.Member.SCREEN_WIDTH, Mappings.Member.SCREEN_HEIGHT))
                || (hook == GameTransformer.Hook.MENU_STRIP
                && !hasFields("I", Mappings.Member.MENU_LEFT, Mappings.Member.MENU_RIGHT))
                || (hook == GameTransformer.Hook.MENU_LIST
                && !hasFields("I", Mappings.Member.MENU_LEFT, Mappings.Member.MENU_RIGHT,
                        Mappings.Member.MENU_TOP, Mappings.Member.MENU_BOTTOM))
                || (hook == GameTransformer.Hook.MENU_FIELD
                && !hasFields("Z", Mappings.Member.MENU_FOCUS))
                || (hook == GameTransformer.Hook.MENU_BUTTON
                && (!hasFields("Z", Mappings.Member.BUTTON_ENABLED, Mappings.Member.MENU_HOVER)
                || !hasFields("Ljava/lang/String;", Mappings.Member.BUTTON_LABEL)))) {
            return false;
        }
        switch (hook) {
            case MENU_DIRT:
            case MENU_STRIP:
                return background(hook == GameTransformer.Hook.MENU_STRIP);
            case MENU_LIST:
                // When the method holds no quad block of its own, the fallback looks for one in a
                // single delegated background method.
                return list() || forgeListBackground();
            case MENU_WORLD:
                return interceptCall(Mappings.Member.MENU_GRADIENT, "(IIIIII)V", 3);
            case MENU_FIELD:
                return tilePair(7);
            case MENU_BUTTON: {
                String labelDesc = "(L" + Mappings.GameClass.FONT_RENDERER.internalName(mappings)
                        + ";Ljava/lang/String;III)V";
                // The button is patched only when there is exactly one centred-label call. The
                // tile pair is guarded first, then the label call, and && stops at the first step
                // that fails.
                return calls(owner.name, Mappings.Member.MENU_CENTER_LABEL, labelDesc).size() == 1
                        && tilePair(0) && interceptCall(Mappings.Member.MENU_CENTER_LABEL, labelDesc, 1);
            }
            default:
                return tilePair(2);
        }
    }

    /**
     * Returns false at the first member with no matching instance field; an empty member list
     * gives true.
     */
    private boolean hasFields(String descriptor, Mappings.Member... members) {
        for (Mappings.Member member : members) {
            if (owner.fields.stream().noneMatch(f -> f.name.equals(member.in(mappings))
                    && f.desc.equals(descriptor) && (f.access & Opcodes.ACC_STATIC) == 0)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Part 7 is matched on two or more plain rectangle calls, and any other part needs exactly two
     * textured-rectangle calls; only the first two matches are used. Skipping from the first call
     * through the second must drop nothing but the second draw and the values it consumes. So the
     * gap may only push operands: no frame, which marks a branch target, and no end of list, which
     * is reached when the second call does not follow the first.
     */
    private boolean tilePair(int part) {
        boolean field = part == 7;
        List<MethodInsnNode> tiles = calls(owner.name, field
                ? Mappings.Member.DRAW_RECT : Mappings.Member.MENU_TEXTURE_RECT,
                field ? "(IIIII)V" : "(IIIIII)V");
        if (tiles.size() < 2 || (!field && tiles.size() != 2)) {
            return false;
        }
        MethodInsnNode first = tiles.get(0);
        MethodInsnNode last = tiles.get(1);
        for (AbstractInsnNode i = first.getNext(); i != last; i = i.getNext()) {
            // A FrameNode also reports a negative opcode, so it is rejected here before the opcode
            // test.
            if (i == null || i instanceof FrameNode || !operandInstruction(i.getOpcode())) {
                return false;
            }
        }
        return guardCall(first, last, part);
    }

    private static boolean operandInstruction(int op) {
        // Negative opcodes are labels and line numbers. The range covers constant pushes from
        // ICONST_M1 through LDC, and the rest are local and field loads and simple int and float
        // arithmetic, none of which branch or call.
        return op < 0 || (op >= Opcodes.ICONST_M1 && op <= Opcodes.LDC)
                || op == Opcodes.ALOAD || op == Opcodes.ILOAD
                || op == Opcodes.GETFIELD || op == Opcodes.IADD
                || op == Opcodes.ISUB || op == Opcodes.IMUL
                || op == Opcodes.IDIV || op == Opcodes.FMUL
                || op == Opcodes.I2F || op == Opcodes.F2I;
    }

    private boolean interceptCall(Mappings.Member name, String descriptor, int part) {
        List<MethodInsnNode> sites = calls(owner.name, name, descriptor);
        // Only a unique call site is guarded, with the same node as both ends of the skipped span.
        return sites.size() == 1 && guardCall(sites.get(0), sites.get(0), part);
    }

    /**
     * Just before first, its arguments sit on the operand stack. They are spilled into new locals
     * past maxLocals and the bridge is asked. On true the span from first through last is skipped;
     * on false the arguments are reloaded and the original call runs unchanged.
     */
    private boolean guardCall(MethodInsnNode first, MethodInsnNode last, int part) {
        int base = method.maxLocals;
        Type[] types = Type.getArgumentTypes(first.desc);
        method.maxLocals += types.length;
        InsnList code = new InsnList();
        for (int i = types.length - 1; i >= 0; i--) {
            // The last argument is on top of the stack, so slots are filled from the highest index
            // down. getOpcode turns ISTORE into ASTORE for reference types.
            code.add(new VarInsnNode(types[i].getOpcode(Opcodes.ISTORE), base + i));
        }
        start(code, part);
        if (part == 1) {
            // Part 1 is the label call (font renderer, text, x, y, colour), so base+2 and base+3
            // hold x and y. The size is passed as zeros.
            load(code, base + 2, base + 3);
            number(code, 0);
            number(code, 0);
        } else {
            load(code, base, base + 1);
            if (part == 0 || part == 2) {
                // Parts 0 and 2 use the six-int textured rectangle and pass x, y, the fifth
                // argument doubled, then the sixth. A first tile with width 100 and height 20
                // gives the bridge x, y, 200, 20.
                load(code, base + 4);
                number(code, 2);
                code.add(new InsnNode(Opcodes.IMUL));
                load(code, base + 5);
            } else {
                // Parts 3 and 7 pass the first four int arguments unchanged.
                load(code, base + 2, base + 3);
            }
        }
        if (part == 7) {
            field(code, Mappings.Member.MENU_FOCUS, "Z");
        } else if (part == 0 || part == 1) {
            // Bit 0 is BUTTON_ENABLED and bit 1 is MENU_HOVER, so a button that is both enabled
            // and hovered gives 1 | 2 = 3.
            field(code, Mappings.Member.BUTTON_ENABLED, "Z");
            field(code, Mappings.Member.MENU_HOVER, "Z");
            number(code, 1);
            code.add(new InsnNode(Opcodes.ISHL));
            code.add(new InsnNode(Opcodes.IOR));
        } else {
            number(code, 0);
        }
        if (part == 1) {
            // For the label call, the text argument spilled at base+1 becomes the label.
            code.add(new VarInsnNode(Opcodes.ALOAD, base + 1));
        } else if (part == 0) {
            field(code, Mappings.Member.BUTTON_LABEL, "Ljava/lang/String;");
        } else {
            code.add(new InsnNode(Opcodes.ACONST_NULL));
        }
        LabelNode vanilla = new LabelNode();
        LabelNode done = new LabelNode();
        invoke(code, vanilla);
        // An instance call leaves its receiver on the stack beneath the spilled arguments. It is
        // dropped when the bridge handled the draw and kept for the original call otherwise.
        if (first.getOpcode() != Opcodes.INVOKESTATIC) {
            code.add(new InsnNode(Opcodes.POP));
        }
        code.add(new JumpInsnNode(Opcodes.GOTO, done));
        code.add(vanilla);
        // Reloading in argument order rebuilds the stack exactly as the first call expects.
        for (int i = 0; i < types.length; i++) {
            code.add(new VarInsnNode(types[i].getOpcode(Opcodes.ILOAD), base + i));
        }
        method.instructions.insertBefore(first, code);
        // done is placed after last, so the skip also covers everything between the two calls.
        method.instructions.insert(last, done);
        return true;
    }

    /**
     * Inserted at the very start of the method: if the bridge draws, RETURN leaves before any
     * original instruction runs, which fits only a void method. The strip passes MENU_LEFT, local
     * 1, MENU_RIGHT, local 2, and the AND of locals 3 and 4 as flags. The dirt background passes
     * 0, 0, screen width, screen height and no flags.
     */
    private boolean background(boolean strip) {
        InsnList code = new InsnList();
        start(code, strip ? 6 : 4);
        if (strip) {
            field(code, Mappings.Member.MENU_LEFT, "I");
            load(code, 1);
            field(code, Mappings.Member.MENU_RIGHT, "I");
            load(code, 2);
            load(code, 3, 4);
            code.add(new InsnNode(Opcodes.IAND));
        } else {
            number(code, 0);
            number(code, 0);
            field(code, Mappings.Member.SCREEN_WIDTH, "I");
            field(code, Mappings.Member.SCREEN_HEIGHT, "I");
            number(code, 0);
        }
        code.add(new InsnNode(Opcodes.ACONST_NULL));
        LabelNode vanilla = new LabelNode();
        invoke(code, vanilla);
        code.add(new InsnNode(Opcodes.RETURN));
        code.add(vanilla);
        method.instructions.insert(code);
        return true;
    }

    /**
     * Takes the first begin on the world renderer and the first flush on the tessellator. They are
     * accepted only when the format pushed for begin is the listed static field and the dirt
     * texture is read earlier. Between the two calls there must be no branch or frame, and every
     * call must be on the world renderer, with exactly four of them taking no arguments and
     * returning void.
     */
    private boolean list() {
        String format = Mappings.GameClass.VERTEX_FORMAT.internalName(mappings);
        List<MethodInsnNode> begins = calls(Mappings.GameClass.WORLD_RENDERER.internalName(mappings),
                Mappings.Member.MENU_BEGIN, "(IL" + format + ";)V");
        List<MethodInsnNode> draws = calls(Mappings.GameClass.TESSELLATOR.internalName(mappings),
                Mappings.Member.MENU_FLUSH, "()V");
        if (begins.isEmpty() || draws.isEmpty()) {
            return false;
        }
        MethodInsnNode begin = begins.get(0);
        MethodInsnNode draw = draws.get(0);
        AbstractInsnNode formatField = begin.getPrevious();
        // Labels and line numbers are stepped over to reach the real instruction that pushed the
        // format.
        while (formatField != null && formatField.getOpcode() < 0) {
            formatField = formatField.getPrevious();
        }
        if (!staticField(formatField, Mappings.GameClass.DEFAULT_VERTEX_FORMATS,
                Mappings.Member.MENU_LIST_FORMAT)) {
            return false;
        }
        boolean dirtTexture = false;
        for (AbstractInsnNode i = method.instructions.getFirst(); i != begin; i = i.getNext()) {
            if (staticField(i, Mappings.GameClass.GUI_BASE, Mappings.Member.MENU_DIRT_TEXTURE)) {
                dirtTexture = true;
            }
        }
        if (!dirtTexture) {
            return false;
        }
        int vertices = 0;
        for (AbstractInsnNode i = begin.getNext(); i != draw; i = i.getNext()) {
            // A null here means flush never comes after begin.
            if (i == null || i instanceof JumpInsnNode || i instanceof FrameNode) {
                return false;
            }
            if (i instanceof MethodInsnNode) {
                MethodInsnNode call = (MethodInsnNode) i;
                if (!call.owner.equals(Mappings.GameClass.WORLD_RENDERER.internalName(mappings))) {
                    return false;
                }
                if (call.desc.equals("()V")) {
                    vertices++;
                }
            }
        }
        if (vertices != 4) {
            return false;
        }
        // Inserted before begin, the bridge arguments sit above begin's receiver, mode and format,
        // so those three stay on the stack for the original path without spilling. When the bridge
        // handled the draw, POP2 and POP discard them and the jump passes flush.
        InsnList code = new InsnList();
        start(code, 5);
        field(code, Mappings.Member.MENU_LEFT, "I");
        field(code, Mappings.Member.MENU_TOP, "I");
        field(code, Mappings.Member.MENU_RIGHT, "I");
        field(code, Mappings.Member.MENU_BOTTOM, "I");
        number(code, 0);
        code.add(new InsnNode(Opcodes.ACONST_NULL));
        LabelNode vanilla = new LabelNode();
        LabelNode done = new LabelNode();
        invoke(code, vanilla);
        code.add(new InsnNode(Opcodes.POP2));
        code.add(new InsnNode(Opcodes.POP));
        code.add(new JumpInsnNode(Opcodes.GOTO, done));
        code.add(vanilla);
        method.instructions.insertBefore(begin, code);
        method.instructions.insert(draw, done);
        return true;
    }

    /**
     * Used when the method makes exactly one virtual call to the owner's list-background method
     * taking a tessellator. If the owner declares that method non-static, list() patches it
     * through a separate instance; otherwise the result is false.
     */
    private boolean forgeListBackground() {
        Mappings.Member background = Mappings.Member.MENU_FORGE_LIST_BACKGROUND;
        String descriptor = "(L" + Mappings.GameClass.TESSELLATOR.internalName(mappings) + ";)V";
        List<MethodInsnNode> delegates = calls(owner.name, background, descriptor);
        if (delegates.size() != 1 || delegates.get(0).getOpcode() != Opcodes.INVOKEVIRTUAL) {
            return false;
        }
        return owner.methods.stream()
                .filter(candidate -> candidate.name.equals(background.in(mappings))
                        && candidate.desc.equals(descriptor)
                        && (candidate.access & Opcodes.ACC_STATIC) == 0)
                .findFirst()
                .map(candidate -> new MenuStylePatch(mappings, owner, candidate).list())
                .orElse(false);
    }

    private boolean staticField(AbstractInsnNode i, Mappings.GameClass type, Mappings.Member member) {
        // Only the owner and name of the GETSTATIC are compared, not the field descriptor.
        return i instanceof FieldInsnNode && i.getOpcode() == Opcodes.GETSTATIC
                && ((FieldInsnNode) i).owner.equals(type.internalName(mappings))
                && ((FieldInsnNode) i).name.equals(member.in(mappings));
    }

    /**
     * Collects matching calls in instruction order, so index 0 is the earliest call site.
     */
    private List<MethodInsnNode> calls(String type, Mappings.Member member, String descriptor) {
        List<MethodInsnNode> matches = new ArrayList<>();
        Iterator iterator = method.instructions.iterator();
        while (iterator.hasNext()) {
            AbstractInsnNode i = (AbstractInsnNode) iterator.next();
            if (!(i instanceof MethodInsnNode)) {
                continue;
            }
            MethodInsnNode call = (MethodInsnNode) i;
            if (call.owner.equals(type) && call.name.equals(member.in(mappings))
                    && call.desc.equals(descriptor)) {
                matches.add(call);
            }
        }
        return matches;
    }

    private void field(InsnList code, Mappings.Member member, String type) {
        // Local 0 is taken as this, which holds only in instance methods.
        code.add(new VarInsnNode(Opcodes.ALOAD, 0));
        code.add(new FieldInsnNode(Opcodes.GETFIELD, owner.name, member.in(mappings), type));
    }

    private static void start(InsnList code, int part) {
        code.add(new VarInsnNode(Opcodes.ALOAD, 0));
        number(code, part);
    }

    private static void invoke(InsnList code, LabelNode vanilla) {
        code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "neutron/bridge/Bridge", "styleMenu",
                DESCRIPTOR, false));
        // A false result (0) jumps to the vanilla label; true falls through to the handled path.
        code.add(new JumpInsnNode(Opcodes.IFEQ, vanilla));
    }

    private static void load(InsnList code, int... locals) {
        for (int local : locals) {
            code.add(new VarInsnNode(Opcodes.ILOAD, local));
        }
    }

    private static void number(InsnList code, int n) {
        // BIPUSH holds -128 to 127, which covers the part numbers and small constants pushed here.
        code.add(new IntInsnNode(Opcodes.BIPUSH, n));
    }
}
