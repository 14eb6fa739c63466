/*
 * Finds insertion points for the zoom, FOV, GUI-scale, turn and scroll sites in a method's
 * bytecode, and builds the callback inserted at each one. resolve() turns a site into an anchor
 * call and an optional getter call. Names go through the NameResolver, and names.has picks between
 * descriptor variants. resolve() returns null for any other site, so callers must check. sites()
 * then scans a method for the matching instructions. callback() emits code that boxes the
 * primitive into an array, calls the bridge's observe, and unboxes element 0 again.
 */
package neutron.adapter.common.events;

import java.util.ArrayList;
import java.util.List;

import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;
import neutron.shaded.asm.commons.InstructionAdapter;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.InsnList;
import neutron.shaded.asm.tree.InsnNode;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.shaded.asm.tree.TypeInsnNode;
import neutron.spi.NameResolver;

/**
 * Locates the bytecode sites for zoom, FOV, GUI-scale and scroll observation and emits the
 * bridge callback. Each rule names an anchor call and, where needed, a getter call.
 */
record ModernZoomPatch(HookSpec.Site site, ModernZoomPatch.Call anchor, ModernZoomPatch.Call getter) {
    private static final String CLIENT = "net/minecraft/client/";
    private static final String OPTION = "()Lnet/minecraft/client/OptionInstance;";

    /** Owner, name and descriptor of a virtual call to match in bytecode. */
    record Call(String owner, String name, String desc) {
        Call(NameResolver names, String symbol) {
            this(names.owner(symbol), names.memberName(symbol), names.descriptor(symbol));
        }
        /**
         * A null node fails the instanceof test and returns false, so callers may pass the result
         * of nextInstruction or precedingInstruction without checking it.
         */
        boolean matches(AbstractInsnNode node) {
            return node instanceof MethodInsnNode m && m.getOpcode() == Opcodes.INVOKEVIRTUAL
                    && owner.equals(m.owner) && name.equals(m.name) && desc.equals(m.desc);
        }
    }

    static ModernZoomPatch resolve(HookSpec.Site site, NameResolver names) {
        return switch (site) {
            // The return descriptor D or F is chosen by the site, so each world zoom site matches
            // only one getFov overload.
            case ZOOM_WORLD_DOUBLE, ZOOM_WORLD_FLOAT -> new ModernZoomPatch(site, new Call(names,
                    CLIENT + "renderer/GameRenderer#getFov(Lnet/minecraft/client/Camera;FZ)"
                    + (site == HookSpec.Site.ZOOM_WORLD_DOUBLE ? "D" : "F")), null);
            case FOV_SAMPLE -> {
                String player = CLIENT + "player/AbstractClientPlayer#getFieldOfViewModifier";
                // Prefers the no-argument ()F overload when the resolver knows it, and otherwise
                // falls back to (ZF)F.
                yield new ModernZoomPatch(site, new Call(names, player + (names.has(player + "()F") ? "()F" : "(ZF)F")), null);
            }
            case GUI_SCALE -> new ModernZoomPatch(site, new Call(names, CLIENT + "Options#guiScale()L"
                    + "net/minecraft/client/OptionInstance;"), new Call(names, "net/minecraft/client/OptionInstance#get()" 
                    + "Ljava/lang/Object;"));
            case ZOOM_TURN -> new ModernZoomPatch(site, new Call(names, CLIENT + "Options#sensitivity()L"
                    + "net/minecraft/client/OptionInstance;"), new Call(names, "net/minecraft/client/OptionInstance#get()" 
                    + "Ljava/lang/Object;"));
            // For scroll, the getter is the window handle accessor. It is not read after the
            // anchor; it is used to find the guard comparison in sites().
            case ZOOM_SCROLL -> {
                String window = "com/mojang/blaze3d/platform/Window#";
                yield new ModernZoomPatch(site, new Call(names, CLIENT + "Options#discreteMouseScroll()L"
                        + "net/minecraft/client/OptionInstance;"), new Call(names, window + (names.has(window + "handle()J")
                        ? "handle()J" : "getWindow()J")));
            }
            default -> null;
        };
    }

    /** Collects the instructions at which the callback is inserted. */
    java.util.List<AbstractInsnNode> sites(MethodNode method) {
        ArrayList<AbstractInsnNode> result = new ArrayList<>();
        // Holds the latest IFNE that directly follows an LCMP whose second operand came from the
        // window handle getter. A later match replaces it.
        neutron.shaded.asm.tree.JumpInsnNode windowGuard = null;
        for (AbstractInsnNode insn : method.instructions) {
            if (site == HookSpec.Site.ZOOM_SCROLL && insn instanceof neutron.shaded.asm.tree.JumpInsnNode j
                    && j.getOpcode() == Opcodes.IFNE
                    && HookPatch.precedingInstruction(j) instanceof InsnNode comparison && comparison.getOpcode() == Opcodes.LCMP
                    && getter.matches(HookPatch.precedingInstruction(comparison))) windowGuard = j;
            if (!anchor.matches(insn)) continue;
            if (site == HookSpec.Site.ZOOM_SCROLL) {
                // A scroll anchor counts only after a guard has been seen and before that guard's
                // jump target. That is the code run when the compared handles are equal.
                if (windowGuard != null && method.instructions.indexOf(insn) < method.instructions.indexOf(windowGuard.label)) result.add(insn);
                // Scroll sites record the anchor instruction itself, unlike the other sites, which
                // record a following instruction.
                continue;
            }
            if (site == HookSpec.Site.ZOOM_TURN || site == HookSpec.Site.GUI_SCALE) {
                AbstractInsnNode get = HookPatch.nextInstruction(insn);
                boolean integer = site == HookSpec.Site.GUI_SCALE;
                String wrapper = integer ? "java/lang/Integer" : "java/lang/Double";
                // Requires the exact chain anchor, get(), CHECKCAST of the wrapper, then unboxing.
                // For GUI_SCALE this is guiScale().get() cast to Integer, then intValue(). The
                // instruction after the unbox is recorded, so a primitive int or double is on the
                // stack there.
                if (getter.matches(get) && HookPatch.nextInstruction(get) instanceof TypeInsnNode cast
                        && cast.getOpcode() == Opcodes.CHECKCAST && cast.desc.equals(wrapper)
                        && HookPatch.nextInstruction(cast) instanceof MethodInsnNode unbox
                        && new Call(wrapper, integer ? "intValue" : "doubleValue", integer ? "()I" : "()D").matches(unbox)) result.add(unbox.getNext());
            } else if (site == HookSpec.Site.FOV_SAMPLE || HookPatch.precedingInstruction(insn) instanceof InsnNode flag
                    && flag.getOpcode() == Opcodes.ICONST_1) result.add(insn.getNext());
        }
        return result;
    }

    /**
     * Passes one primitive (FOV, turn speed, GUI scale or scroll delta) to the bridge and
     * continues with the value the bridge leaves in the array.
     */
    InsnList callback(String session, String id) {
        MethodNode code = new MethodNode();
        InstructionAdapter out = new InstructionAdapter(code);
        // Float and int values are single-slot and take dup2X1 below; double values (world double
        // and turn) are two-slot and need dup2X2. Either way the stack ends as session, id, value.
        boolean single = site == HookSpec.Site.ZOOM_WORLD_FLOAT || site == HookSpec.Site.FOV_SAMPLE;
        boolean receiver = single || site == HookSpec.Site.ZOOM_WORLD_DOUBLE;
        boolean scroll = site == HookSpec.Site.ZOOM_SCROLL;
        out.aconst(session); out.aconst(id);
        if (scroll) {
            // Scroll reads the delta from local 5 instead of the stack and writes it back there at
            // the end.
            out.load(5, Type.DOUBLE_TYPE);
        } else {
            if (single || site == HookSpec.Site.GUI_SCALE) out.dup2X1(); else out.dup2X2();
            out.pop2();
        }
        if (single) out.cast(Type.FLOAT_TYPE, Type.DOUBLE_TYPE);
        if (site == HookSpec.Site.GUI_SCALE) out.cast(Type.INT_TYPE, Type.DOUBLE_TYPE);
        out.invokestatic("java/lang/Double", "valueOf", "(D)Ljava/lang/Double;", false);
        // The world zoom and FOV sites put local 0 into element 1, so their array has length 2.
        out.iconst(receiver ? 2 : 1); out.newarray(Type.getType(Object.class));
        // Stack trace: value, array, then array, value, array, then array, array, value, then
        // array, array, 0, value, then store. This leaves one array reference with the value at
        // index 0.
        out.dupX1(); out.swap(); out.iconst(0); out.swap(); out.astore(Type.getType(Object.class));
        if (receiver) {
            out.dup(); out.iconst(1); out.load(0, Type.getType(Object.class));
            out.astore(Type.getType(Object.class));
        }
        // Copies the array below session and id, so a reference to it remains after observe
        // consumes the three arguments.
        out.dupX2();
        out.invokestatic("neutron/bridge/ModernEventBridgeV1", "observe",
                "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)V", false);
        // Element 0 must still be a Double afterwards, or the checkcast throws ClassCastException.
        out.iconst(0); out.aload(Type.getType(Object.class)); out.checkcast(Type.getType(Double.class));
        out.invokevirtual("java/lang/Double", "doubleValue", "()D", false);
        if (single) out.cast(Type.DOUBLE_TYPE, Type.FLOAT_TYPE);
        // The double-to-int cast truncates toward zero, so 2.9 comes back as GUI scale 2.
        if (site == HookSpec.Site.GUI_SCALE) out.cast(Type.DOUBLE_TYPE, Type.INT_TYPE);
        if (scroll) out.store(5, Type.DOUBLE_TYPE);
        return code.instructions;
    }
}
