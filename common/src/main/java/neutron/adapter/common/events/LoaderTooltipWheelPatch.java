/*
 * Locates, in a method's bytecode, the branch on a loader's static onScreenMouseScrollPre result
 * that guards the game's own Screen scroll call, and builds instructions to insert before that
 * branch. sites scans for the pre-scroll call and requires a conditional jump right after it. It
 * then validates the pair through verticalLocal, which also finds the local holding the vertical
 * amount. callback turns the boolean on the stack and that amount into an observer call, then
 * leaves a boolean for the original branch to test.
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
import neutron.shaded.asm.tree.JumpInsnNode;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.shaded.asm.tree.VarInsnNode;

/**
 * Finds the loader's screen-scroll pre-event cancellation and builds the callback that
 * reports the vertical wheel amount before that cancellation branch.
 */
final class LoaderTooltipWheelPatch {
    private LoaderTooltipWheelPatch() {
    }

    /**
     * Branches on the loader's pre-scroll result; each one must be followed by the matching
     * native screen scroll, otherwise this throws.
     */
    static List<AbstractInsnNode> sites(MethodNode method) {
        List<AbstractInsnNode> sites = new ArrayList<>();
        for (AbstractInsnNode instruction : method.instructions) {
            // Only a pre-scroll call followed directly by IFNE or IFEQ counts; other matches are
            // skipped silently, while an accepted branch that fails verticalLocal throws.
            if (!(instruction instanceof MethodInsnNode call) || !preScroll(call)) continue;
            AbstractInsnNode next = nextInstruction(call);
            if (!(next instanceof JumpInsnNode branch
                    && (branch.getOpcode() == Opcodes.IFNE || branch.getOpcode() == Opcodes.IFEQ))) continue;
            verticalLocal(branch);
            sites.add(branch);
        }
        return sites;
    }

    private static boolean preScroll(MethodInsnNode call) {
        // Accepts three loader hook owners, each only with its own descriptor: the Forge hook
        // takes one double, the NeoForge hook two, and the event factory four after the screen.
        if (call.getOpcode() != Opcodes.INVOKESTATIC || !call.name.equals("onScreenMouseScrollPre")) return false;
        String mouse = "Lnet/minecraft/client/MouseHandler;";
        String screen = "Lnet/minecraft/client/gui/screens/Screen;";
        return switch (call.owner) {
            case "net/minecraftforge/client/ForgeHooksClient" -> call.desc.equals("(" + mouse + screen + "D)Z");
            case "net/neoforged/neoforge/client/ClientHooks" -> call.desc.equals("(" + mouse + screen + "DD)Z");
            case "net/minecraftforge/client/event/ForgeEventFactoryClient" -> call.desc.equals("(" + screen + "DDDD)Z");
            default -> false;
        };
    }

    private static int verticalLocal(JumpInsnNode preBranch) {
        // Searches only the few instructions following the cancellation branch.
        AbstractInsnNode instruction = nextInstruction(preBranch.getOpcode() == Opcodes.IFEQ ? preBranch.label : preBranch);
        for (int step = 0; instruction != null && step < 9; step++, instruction = nextInstruction(instruction)) {
            // The scroll call's immediately preceding node must be a DLOAD, and it must be
            // followed by a jump matching the cancellation. That DLOAD's slot is returned as the
            // vertical amount.
            if (instruction instanceof MethodInsnNode call
                    && call.getOpcode() == Opcodes.INVOKEVIRTUAL
                    && call.owner.equals("net/minecraft/client/gui/screens/Screen")
                    && (call.name.equals("mouseScrolled") || call.name.equals("m_6050_"))
                    && (call.desc.equals("(DDDD)Z") || call.desc.equals("(DDD)Z"))
                    && call.getPrevious() instanceof VarInsnNode vertical
                    && vertical.getOpcode() == Opcodes.DLOAD
                    && nextInstruction(call) instanceof JumpInsnNode handled
                    && sameCancellation(preBranch, handled)) {
                return vertical.var;
            }
        }
        throw new IllegalArgumentException("expected loader cancellation before native screen scroll");
    }

    private static boolean sameCancellation(JumpInsnNode pre, JumpInsnNode handled) {
        if (pre.getOpcode() != handled.getOpcode()) return false;
        // IFNE pairs must jump to the same label; IFEQ pairs must each fall straight through into
        // a void RETURN.
        if (pre.getOpcode() == Opcodes.IFNE) return pre.label == handled.label;
        AbstractInsnNode preReturn = nextInstruction(pre);
        AbstractInsnNode handledReturn = nextInstruction(handled);
        return preReturn instanceof InsnNode canceled && canceled.getOpcode() == Opcodes.RETURN
                && handledReturn instanceof InsnNode consumed && consumed.getOpcode() == Opcodes.RETURN;
    }

    /** Next real instruction, skipping labels, line numbers and frames. */
    private static AbstractInsnNode nextInstruction(AbstractInsnNode node) {
        do {
            node = node.getNext();
        } while (node != null && node.getOpcode() < 0);
        return node;
    }

    /**
     * Passes the pre-event result and the vertical amount to the ModernEventBridge v1 observer
     * and leaves the possibly replaced result on the stack for the branch.
     */
    static InsnList callback(MethodNode method, String session, String id) {
        List<AbstractInsnNode> sites = sites(method);
        // Zero or several sites would leave the insertion point ambiguous, so both cases are
        // rejected.
        if (sites.size() != 1) {
            throw new IllegalArgumentException("expected one loader screen-scroll cancellation");
        }
        return callback(verticalLocal((JumpInsnNode) sites.get(0)), session, id);
    }

    static InsnList callback(int vertical, String session, String id) {
        MethodNode code = new MethodNode();
        InstructionAdapter out = new InstructionAdapter(code);
        Type objectType = Type.getType(Object.class);
        // Pushes a marker string and pops it at once, leaving the stack unchanged.
        out.aconst(session + "/" + id + "/start");
        out.pop();
        out.aconst(session);
        out.aconst(id);
        // On entry the stack holds the pre-event boolean. dup2X1 and pop2 move session and id
        // beneath it: [z] becomes [session, id, z].
        out.dup2X1();
        out.pop2();
        out.invokestatic("java/lang/Boolean", "valueOf", "(Z)Ljava/lang/Boolean;", false);
        out.iconst(2);
        out.newarray(objectType);
        // Stores the boxed result in element 0 of a new two-slot array while keeping the array
        // reference: [s, id, Z, arr] becomes [s, id, arr].
        out.dupX1();
        out.swap();
        out.iconst(0);
        out.swap();
        out.astore(objectType);
        out.dup();
        out.iconst(1);
        out.load(vertical, Type.DOUBLE_TYPE);
        out.invokestatic("java/lang/Double", "valueOf", "(D)Ljava/lang/Double;", false);
        out.astore(objectType);
        // dupX2 leaves a copy of the array beneath the three observe arguments, so it remains on
        // the stack after the call.
        out.dupX2();
        out.invokestatic("neutron/bridge/ModernEventBridgeV1", "observe",
                "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)V", false);
        // Reads element 0 back, so an observer can replace the result. It must still be a Boolean
        // for the cast and unboxing to succeed.
        out.iconst(0);
        out.aload(objectType);
        out.checkcast(Type.getType(Boolean.class));
        out.invokevirtual("java/lang/Boolean", "booleanValue", "()Z", false);
        out.aconst(session + "/" + id + "/end");
        out.pop();
        return code.instructions;
    }
}
