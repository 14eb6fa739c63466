/*
 * Builds the bytecode patches the particle changer needs for a release and rewrites method bodies
 * to call static relay methods. patches chooses the render, vertex and colour targets that differ
 * between releases. It wraps each target in a VisualPatch with a channel and an expected site
 * count. apply edits a MethodNode: two operands insert code at the method start, while the rest
 * scan for matching call or field sites and inject code after each one. The rewrite fails unless
 * the number of matched sites equals the expected count, and every injected call pushes the token
 * last, so each relay descriptor ends in J.
 */
package neutron.adapter.common.visual;

import static neutron.shaded.asm.Opcodes.ALOAD;
import static neutron.shaded.asm.Opcodes.DLOAD;
import static neutron.shaded.asm.Opcodes.DUP;
import static neutron.shaded.asm.Opcodes.F_SAME;
import static neutron.shaded.asm.Opcodes.GETFIELD;
import static neutron.shaded.asm.Opcodes.IFEQ;
import static neutron.shaded.asm.Opcodes.INVOKESTATIC;
import static neutron.shaded.asm.Opcodes.INVOKEVIRTUAL;
import static neutron.shaded.asm.Opcodes.LLOAD;
import static neutron.shaded.asm.Opcodes.LSTORE;
import static neutron.shaded.asm.Opcodes.RETURN;

import java.util.ArrayList;
import java.util.List;

import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.FieldInsnNode;
import neutron.shaded.asm.tree.FrameNode;
import neutron.shaded.asm.tree.InsnList;
import neutron.shaded.asm.tree.InsnNode;
import neutron.shaded.asm.tree.JumpInsnNode;
import neutron.shaded.asm.tree.LabelNode;
import neutron.shaded.asm.tree.LdcInsnNode;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.shaded.asm.tree.VarInsnNode;
import neutron.spi.NameResolver;

final class ParticleChangerPatch {
    /**
     * Internal name of the relay class that ParticleChangerHooks defines; every injected call is
     * an INVOKESTATIC on it.
     */
    static final String RELAY = "neutron/bridge/ParticleChangerRelay";
    static final String BASE = "net/minecraft/client/particle/";
    static final String QUAD = BASE + "SingleQuadParticle";
    static final String ENGINE = BASE + "ParticleEngine";
    static final String OPTIONS = "Lnet/minecraft/core/particles/ParticleOptions;";
    static final String CREATE = ENGINE + "#createParticle(" + OPTIONS + "DDDDDD)Lnet/minecraft/client/particle/Particle;";
    static final String ADD = ENGINE + "#add(Lnet/minecraft/client/particle/Particle;)V";
    static final String PLAYER = "net/minecraft/world/entity/player/Player";
    static final String ENTITY = "Lnet/minecraft/world/entity/Entity;";
    private static final String SIZE = QUAD + "#getQuadSize(F)F";

    /**
     * legacy and mapped select the older render method and the separate vertex method; any other
     * release id uses the extract form, and one id drops the level/ package segment of the state
     * class.
     */
    static List<VisualPatch> patches(String releaseId) {
        boolean legacy = releaseId.equals("1.20.1");
        boolean mapped = releaseId.equals("1.21.4");
        String vertex = "Lcom/mojang/blaze3d/vertex/VertexConsumer;";
        String quaternion = "Lorg/joml/Quaternionf;";
        String state = "Lnet/minecraft/client/renderer/state/" + (releaseId.equals("1.21.11")
                ? "" : "level/") + "QuadParticleRenderState;";
        String method = QUAD + (legacy
                ? "#render(" + vertex + "Lnet/minecraft/client/Camera;F)V"
                : mapped ? "#renderRotatedQuad(" + vertex + quaternion + "FFFF)V"
                : "#extractRotatedQuad(" + state + quaternion + "FFFF)V");
        // Names the method whose colour field reads get patched: a separate vertex method for the
        // mapped release, and the quad method itself otherwise.
        String owner = mapped
                ? "net/minecraft/client/particle/SingleQuadParticle#renderVertex(" + vertex + quaternion
                + "FFFFFFFFI)V"
                : method;
        List<VisualPatch> patches = new ArrayList<>();
        // The last argument is the number of sites apply must find. hidden returns before the
        // count check, so its 1 is not enforced; add has two Queue.add calls, createParticle one
        // add call, and the render method one getQuadSize call.
        patches.add(patch(ADD, "hidden", 0, 1));
        patches.add(patch(ADD, "queued", 0, 2));
        patches.add(patch(CREATE, ADD, 0, 1));
        patches.add(patch(method, SIZE, 3, 1));
        // Channels 0, 1 and 2 stand for the red, green and blue fields; the legacy render method
        // must read each of them four times, the other releases once.
        String[] names = {"rCol", "gCol", "bCol"};
        for (int index = 0; index < names.length; index++) {
            String field = (legacy || mapped ? BASE + "Particle" : QUAD) + "#" + names[index];
            patches.add(patch(owner, field, index, legacy ? 4 : 1));
        }
        // Channel 0 matches Integer.intValue calls on the legacy release, and channel 1 matches
        // List.isEmpty calls otherwise.
        patches.add(patch("net/minecraft/world/entity/LivingEntity#tickEffects()V", "potion", legacy ? 0 : 1, 1));
        // The Player.attack call inside the game-mode attack method gets beginAttack before it and
        // strike after it.
        patches.add(patch("net/minecraft/client/multiplayer/MultiPlayerGameMode#attack("
                + "Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/entity/Entity;)V", PLAYER
                + "#attack(Lnet/minecraft/world/entity/Entity;)V", 0, 1));
        String player = "net/minecraft/client/player/LocalPlayer";
        // Channels 1 and 2 tell the relay which crit method ran; the call is inserted at the
        // method start.
        patches.add(patch(player + "#crit(" + ENTITY + ")V", "emitted", 1, 1));
        patches.add(patch(player + "#magicCrit(" + ENTITY + ")V", "emitted", 2, 1));
        return patches;
    }

    private static VisualPatch patch(String method, String operand, int channel, int expected) {
        return new VisualPatch(VisualSession.Feature.PARTICLES, method, VisualPatch.Kind.CHANGER, operand, null, channel,
                expected);
    }

    /**
     * When the site count differs this throws, but the injections already made stay in
     * method.instructions.
     */
    static void apply(VisualPatch patch, MethodNode method, NameResolver names, long token) {
        String operand = patch.operand();
        if (operand.equals("emitted")) {
            InsnList emitted = new InsnList();
            // Pushes the channel and then the token, matching emitted(IJ)V.
            emitted.add(new LdcInsnNode(patch.channel()));
            invoke(emitted, token, "emitted", "(IJ)V");
            method.instructions.insert(emitted);
            return;
        }
        if (operand.equals("hidden")) {
            // Returns early from the method when the relay hides the particle.
            InsnList filter = new InsnList();
            LabelNode keep = new LabelNode();
            // Local 1 is the first argument of add, the particle. IFEQ skips the RETURN when
            // hidden yields false, and the F_SAME frame is needed because keep becomes a branch
            // target.
            filter.add(new VarInsnNode(ALOAD, 1));
            invoke(filter, token, "hidden", "(Ljava/lang/Object;J)Z");
            filter.add(new JumpInsnNode(IFEQ, keep));
            filter.add(new InsnNode(RETURN));
            filter.add(keep);
            filter.add(new FrameNode(F_SAME, 0, null, 0, null));
            method.instructions.insert(filter);
            return;
        }
        int count = 0;
        // Iterates over a snapshot array, so instructions inserted during the loop are never
        // visited.
        for (AbstractInsnNode instruction : method.instructions.toArray()) {
            InsnList injection = new InsnList();
            if (operand.equals("queued")) {
                if (!(instruction instanceof MethodInsnNode call) || !call.owner.equals("java/util/Queue")
                        || !call.name.equals("add") || !call.desc.equals("(Ljava/lang/Object;)Z")) {
                    continue;
                }
                // DUP copies the boolean returned by Queue.add; queued consumes the copy, leaving
                // the original for the code that follows.
                injection.add(new InsnNode(DUP));
                invoke(injection, token, "queued", "(ZJ)V");
            } else if (operand.equals("potion")) {
                if (!(instruction instanceof MethodInsnNode call)) continue;
                boolean match = patch.channel() == 0
                        ? call.owner.equals("java/lang/Integer") && call.name.equals("intValue")
                        && call.desc.equals("()I")
                        : call.owner.equals("java/util/List") && call.name.equals("isEmpty")
                        && call.desc.equals("()Z");
                if (!match) continue;
                // The matched call's int or boolean result stays on the stack; potion takes it
                // along with the entity in local 0 and the channel, and returns the int the method
                // then uses.
                injection.add(new VarInsnNode(ALOAD, 0));
                injection.add(new LdcInsnNode(patch.channel()));
                invoke(injection, token, "potion", "(ILjava/lang/Object;IJ)I");
            } else if (instruction instanceof FieldInsnNode field && !operand.contains("(")) {
                // Only float GETFIELDs whose owner is names.className(QUAD) and whose name is the
                // resolved colour field match; style receives the loaded float and the channel and
                // returns the float the method uses instead.
                if (field.getOpcode() != GETFIELD
                        || !field.owner.equals(names.className(QUAD))
                        || !field.name.equals(names.memberName(operand))
                        || !field.desc.equals("F")) continue;
                injection.add(new LdcInsnNode(patch.channel()));
                invoke(injection, token, "style", "(FIJ)F");
            } else if (instruction instanceof MethodInsnNode call && operand.contains("(")
                    && call.getOpcode() == INVOKEVIRTUAL
                    && call.owner.equals(names.owner(operand))
                    && call.name.equals(names.memberName(operand))
                    && call.desc.equals(names.descriptor(operand))) {
                if (operand.equals(SIZE)) {
                    // Channel 3 passes the float returned by getQuadSize through style.
                    injection.add(new LdcInsnNode(3));
                    invoke(injection, token, "style", "(FIJ)F");
                } else if (operand.equals(ADD)) {
                    // The added particle is taken from the ALOAD directly before add; any other
                    // instruction shape throws instead of guessing the local.
                    if (!(call.getPrevious() instanceof VarInsnNode load)
                            || load.getOpcode() != ALOAD) {
                        throw new IllegalArgumentException("Missing native particle local");
                    }
                    // A fresh long local keeps the admission count sampled before the add call.
                    int slot = method.maxLocals;
                    // A long occupies two local slots, so maxLocals grows by 2; for example, with
                    // maxLocals at 13 the value sits in slots 13 and 14.
                    method.maxLocals += 2;
                    InsnList before = new InsnList();
                    invoke(before, token, "admissions", "(J)J");
                    before.add(new VarInsnNode(LSTORE, slot));
                    method.instructions.insertBefore(call, before);
                    injection.add(new VarInsnNode(LLOAD, slot));
                    injection.add(new VarInsnNode(ALOAD, load.var));
                    injection.add(new VarInsnNode(ALOAD, 0));
                    injection.add(new VarInsnNode(ALOAD, 1));
                    // Slots 2, 4 and so on up to 12 hold createParticle's six double arguments,
                    // since this is in slot 0, the options in slot 1, and each double takes two
                    // slots.
                    for (int local = 2; local <= 12; local += 2) {
                        injection.add(new VarInsnNode(DLOAD, local));
                    }
                    invoke(injection, token, "copies",
                            "(JLjava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;DDDDDDJ)V");
                } else {
                    InsnList before = new InsnList();
                    invoke(before, token, "beginAttack", "(J)V");
                    method.instructions.insertBefore(call, before);
                    // Locals 1 and 2 are the player and entity arguments of the game-mode attack
                    // method, passed to strike once the call has returned.
                    injection.add(new VarInsnNode(ALOAD, 1));
                    injection.add(new VarInsnNode(ALOAD, 2));
                    invoke(injection, token, "strike", "(Ljava/lang/Object;Ljava/lang/Object;J)V");
                }
            } else {
                continue;
            }
            method.instructions.insert(instruction, injection);
            count++;
        }
        if (count != patch.count()) {
            throw new IllegalArgumentException(patch.method() + " matched " + count + " sites for " + operand);
        }
    }

    /**
     * Pushes the token and then emits the static call, so every caller must push the other
     * arguments first.
     */
    private static void invoke(InsnList list, long token, String name, String descriptor) {
        list.add(new LdcInsnNode(token));
        list.add(new MethodInsnNode(INVOKESTATIC, RELAY, name, descriptor, false));
    }
}
