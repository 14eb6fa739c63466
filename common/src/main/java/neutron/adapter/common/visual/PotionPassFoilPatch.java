/*
 * Rewrites two methods of a client class with ASM so a relay class can intercept the foil decision
 * of each potion render pass. apply first finds the single lambda factory in update whose Consumer
 * is handed straight to List.forEach, then the static lambda body it points at, then the single
 * virtual call in that body that NameResolver identifies for symbol. It then injects RELAY.wrap
 * after the factory and RELAY.foil after the native decision, both carrying token. Every missing
 * or ambiguous match throws IllegalArgumentException before either insertion, so a failed match
 * leaves both methods untouched.
 */
package neutron.adapter.common.visual;

import java.util.Iterator;

import neutron.shaded.asm.Handle;
import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.ClassNode;
import neutron.shaded.asm.tree.InsnList;
import neutron.shaded.asm.tree.InvokeDynamicInsnNode;
import neutron.shaded.asm.tree.LdcInsnNode;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.shaded.asm.tree.VarInsnNode;
import neutron.spi.NameResolver;

final class PotionPassFoilPatch {
    /**
     * Owner of both injected INVOKESTATIC calls; it must expose static wrap and foil with the
     * exact descriptors used below, or the patched code fails at link time.
     */
    static final String RELAY = "neutron/bridge/PotionPassFoilRelay";
    private static final String CONSUMER = "Ljava/util/function/Consumer;";

    private PotionPassFoilPatch() {
    }

    static void apply(ClassNode owner, MethodNode update, NameResolver names, String symbol, long token) {
        InvokeDynamicInsnNode factory = null;
        Handle implementation = null;
        // The scan runs over every instruction rather than stopping at the first hit, so a second
        // match is reported as ambiguous instead of being silently ignored.
        for (AbstractInsnNode instruction : update.instructions) {
            // bsmArgs[1] is the metafactory's implementation handle; requiring the next real
            // instruction to be List.forEach guarantees the wrapper is inserted between the
            // Consumer's creation and its only use.
            if (instruction instanceof InvokeDynamicInsnNode indy
                    && "accept".equals(indy.name)
                    && indy.bsm.getOwner().equals("java/lang/invoke/LambdaMetafactory")
                    && indy.bsm.getName().equals("metafactory")
                    && indy.bsmArgs.length == 3
                    && indy.bsmArgs[1] instanceof Handle handle
                    && handle.getTag() == Opcodes.H_INVOKESTATIC
                    && owner.name.equals(handle.getOwner())
                    && handle.getName().startsWith("lambda$update$")
                    && indy.desc.endsWith(CONSUMER)
                    && next(indy) instanceof MethodInsnNode draw
                    && draw.getOpcode() == Opcodes.INVOKEINTERFACE
                    && "java/util/List".equals(draw.owner)
                    && "forEach".equals(draw.name)
                    && ("(" + CONSUMER + ")V").equals(draw.desc)) {
                if (factory != null) {
                    throw new IllegalArgumentException("Ambiguous potion render-pass factory");
                }
                factory = indy;
                implementation = handle;
            }
        }
        // A static update has no receiver in slot 0, and the injected ALOAD 0 below depends on
        // one.
        if (factory == null || (update.access & Opcodes.ACC_STATIC) != 0) {
            throw new IllegalArgumentException("Missing NeoForge potion render-pass factory");
        }

        Handle target = implementation;
        // The body is found by the handle's name and descriptor and must be static to match the
        // H_INVOKESTATIC tag checked above.
        MethodNode pass = owner.methods.stream()
                .filter(method -> method.name.equals(target.getName())
                        && method.desc.equals(target.getDesc())
                        && (method.access & Opcodes.ACC_STATIC) != 0)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Missing potion render-pass lambda"));
        MethodInsnNode foil = null;
        for (AbstractInsnNode instruction : pass.instructions) {
            if (instruction instanceof MethodInsnNode call
                    && call.getOpcode() == Opcodes.INVOKEVIRTUAL
                    && call.owner.equals(names.owner(symbol))
                    && call.name.equals(names.memberName(symbol))
                    && call.desc.equals(names.descriptor(symbol))) {
                if (foil != null) {
                    throw new IllegalArgumentException("Ambiguous potion foil decision");
                }
                foil = call;
            }
        }
        // The receiver of the decision call must be loaded from slot 1 immediately before it,
        // because the filter reloads that same slot as the relay's object argument.
        if (foil == null
                || !(foil.getPrevious() instanceof VarInsnNode stack)
                || stack.getOpcode() != Opcodes.ALOAD
                || stack.var != 1) {
            throw new IllegalArgumentException("Missing native potion render-pass foil decision");
        }

        // Wrap the per-pass consumer so the relay can associate it with the owning instance.
        InsnList capture = new InsnList();
        // After the indy the stack holds the Consumer; pushing this and the long token gives
        // wrap(Consumer, Object, long), whose returned Consumer replaces the original on the stack
        // for forEach.
        capture.add(new VarInsnNode(Opcodes.ALOAD, 0));
        capture.add(new LdcInsnNode(token));
        capture.add(new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                RELAY,
                "wrap",
                "(Ljava/util/function/Consumer;Ljava/lang/Object;J)Ljava/util/function/Consumer;",
                false
        ));
        update.instructions.insert(factory, capture);

        // Let the relay override the native foil decision for the current pass.
        InsnList filter = new InsnList();
        // The native boolean is already on the stack, so with slot 1 and token pushed the call
        // becomes foil(boolean, Object, long) and its result takes the original's place.
        filter.add(new VarInsnNode(Opcodes.ALOAD, stack.var));
        filter.add(new LdcInsnNode(token));
        filter.add(new MethodInsnNode(Opcodes.INVOKESTATIC, RELAY, "foil", "(ZLjava/lang/Object;J)Z", false));
        pass.instructions.insert(foil, filter);
    }

    /**
     * Skips pseudo-nodes such as labels, line numbers and frames, which report opcode -1, so a
     * label between the indy and forEach does not break the match; returns null past the end.
     */
    private static AbstractInsnNode next(AbstractInsnNode instruction) {
        do {
            instruction = instruction.getNext();
        } while (instruction != null && instruction.getOpcode() < 0);
        return instruction;
    }
}
