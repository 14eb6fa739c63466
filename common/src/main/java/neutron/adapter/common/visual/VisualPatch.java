/*
 * One bytecode edit of the visual features: the feature it serves, the target method as
 * owner#name(descriptor), the kind of edit, an optional operand member symbol, an optional
 * receiver type, a channel number passed on to the relay and the number of sites the edit must
 * find. parameters is a descriptor fragment appended to the target's parameter list where a loader
 * adds parameters. forRelease lists the edits of the visual session (particles, fog tint, sky time,
 * weather) for a release. transform applies every edit of one class to its bytes: it finds each
 * target method under the resolver's runtime names, turns its frames into full frames, and applies
 * the edit's kind here or in its patch class. Only the maximum stack and locals are recomputed.
 */
package neutron.adapter.common.visual;

import java.util.ArrayList;
import java.util.List;

import neutron.shaded.asm.ClassReader;
import neutron.shaded.asm.ClassWriter;
import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.ClassNode;
import neutron.shaded.asm.tree.FieldInsnNode;
import neutron.shaded.asm.tree.FrameNode;
import neutron.shaded.asm.tree.InsnList;
import neutron.shaded.asm.tree.InsnNode;
import neutron.shaded.asm.tree.JumpInsnNode;
import neutron.shaded.asm.tree.LabelNode;
import neutron.shaded.asm.tree.LdcInsnNode;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.shaded.asm.tree.TypeInsnNode;
import neutron.shaded.asm.tree.VarInsnNode;
import neutron.spi.NameResolver;

/** A bytecode edit that routes one game value through a visual relay. */
record VisualPatch(
        VisualSession.Feature feature,
        String method,
        Kind kind,
        String operand,
        String receiver,
        int channel,
        int count,
        String parameters
) {
    /** Edit kinds; each names one rewrite pattern. */
    enum Kind {
        PAUSE_ANIMATION, ATLAS_SOURCES, BLOCK_LIGHT, FOIL_MATRIX, FOIL_SHADER, GLINT_UV,
        GLINT_ALPHA, GLINT_PROGRAM, GLINT_TINT, ARMOR_SCOPE, ARMOR_RGB, ARMOR_COLOR, ITEM_ANGLE,
        MOB_DRAW, MOB_EXTRACT, CHANGER, POTION_FOIL, POTION_PASS_FOIL, DETAIL_CLOUD,
        DETAIL_TOOLTIP, DETAIL_SEED, DETAIL_FLAG, TERRAIN_QUAD, TAB, FOG_CONTROL, ADMIT,
        FIELD_WRITE, CALL_RESULT, FLOAT_ARGUMENTS, FLOAT_COLOR, PACKED_COLOR, HORIZON,
        BIOME_RAIN, PRECIPITATION, MODULE_CALL, MODULE_FIELD, WORLD_COLOR
    }

    private static final String BRIDGE = "neutron/bridge/";
    private static final String OBJECT = "Ljava/lang/Object;";

    VisualPatch(VisualSession.Feature feature, String method, Kind kind, String operand,
                String receiver, int channel, int count) {
        this(feature, method, kind, operand, receiver, channel, count, "");
    }

    /**
     * The visual session's edits for a release: particle admission, the fog colour gains
     * (channels 0 to 2), the sky angles (3 turns, 4 radians, 7 the moon's radians) and the rain
     * and thunder levels (5, 6). SkyWeatherHooks copies the sky and weather entries, whose first
     * sky entry is the star target and whose last weather entry is the rain target.
     */
    static List<VisualPatch> forRelease(String release) {
        boolean first = release.equals("1.20.1"), second = release.equals("1.21.4"), old = first || second;
        String renderer = "net/minecraft/client/renderer/";
        String level = "net/minecraft/client/multiplayer/ClientLevel";
        String camera = "Lnet/minecraft/client/Camera;";
        String vec = "Lnet/minecraft/world/phys/Vec3;";
        ArrayList<VisualPatch> edits = new ArrayList<>();
        edits.add(new VisualPatch(VisualSession.Feature.PARTICLES,
                "net/minecraft/client/particle/ParticleEngine#add(Lnet/minecraft/client/particle/Particle;)V",
                Kind.ADMIT, null, null, 0, 1));
        if (first) {
            edits.add(new VisualPatch(VisualSession.Feature.FOG_TINT, renderer + "FogRenderer#levelFogColor()V",
                    Kind.FLOAT_ARGUMENTS, "com/mojang/blaze3d/systems/RenderSystem#setShaderFogColor(FFF)V", null, 0, 1));
            edits.add(new VisualPatch(VisualSession.Feature.FOG_TINT, renderer + "FogRenderer#setupColor(" + camera
                    + "FL" + level + ";IF)V", Kind.FLOAT_ARGUMENTS,
                    "com/mojang/blaze3d/systems/RenderSystem#clearColor(FFFF)V", null, 0, 1));
        } else {
            edits.add(new VisualPatch(VisualSession.Feature.FOG_TINT, renderer + "FogRenderer#computeFogColor(" + camera
                    + "FL" + level + ";IF)Lorg/joml/Vector4f;", Kind.FLOAT_ARGUMENTS,
                    "org/joml/Vector4f#<init>(FFFF)V", null, 0, 1));
        }
        String time = "net/minecraft/world/level/LevelTimeAccess#getTimeOfDay(F)F";
        String sun = "net/minecraft/world/level/Level#getSunAngle(F)F";
        if (old) {
            String sky = renderer + "LevelRenderer#" + (first
                    ? "renderSky(Lcom/mojang/blaze3d/vertex/PoseStack;Lorg/joml/Matrix4f;F" + camera + "ZLjava/lang/Runnable;)V"
                    : "addSkyPass(L" + renderer + "FrameGraphBuilder;" + camera + "FL" + renderer + "FogParameters;)V");
            edits.add(new VisualPatch(VisualSession.Feature.SKY_TIME, sky, Kind.CALL_RESULT, time, level, 3, first ? 2 : 1));
            edits.add(new VisualPatch(VisualSession.Feature.SKY_TIME, sky, Kind.CALL_RESULT, sun, level, 4, 1));
        } else {
            String state = renderer + (release.equals("1.21.11") ? "state/" : "state/level/") + "SkyRenderState";
            String sky = renderer + "SkyRenderer#extractRenderState(L" + level + ";F" + camera + "L" + state + ";)V";
            edits.add(new VisualPatch(VisualSession.Feature.SKY_TIME, sky, Kind.FIELD_WRITE, state + "#sunAngle", null, 4, 1));
            edits.add(new VisualPatch(VisualSession.Feature.SKY_TIME, sky, Kind.FIELD_WRITE, state + "#moonAngle", null, 7, 1));
        }
        if (old) {
            edits.add(new VisualPatch(VisualSession.Feature.WEATHER, level + "#getSkyColor(" + vec + "F)"
                    + (first ? vec : "I"), Kind.CALL_RESULT, "net/minecraft/world/level/Level#getThunderLevel(F)F", level, 6, 1));
        }
        String rain = first
                ? renderer + "LevelRenderer#renderSnowAndRain(L" + renderer + "LightTexture;FDDD)V"
                : renderer + "WeatherEffectRenderer#" + (second
                ? "render(Lnet/minecraft/world/level/Level;L" + renderer + "MultiBufferSource;IF" + vec + ")V"
                : "extractRenderState(Lnet/minecraft/world/level/Level;IF" + vec + "L" + renderer
                + (release.equals("1.21.11") ? "state/" : "state/level/") + "WeatherRenderState;)V");
        edits.add(new VisualPatch(VisualSession.Feature.WEATHER, rain, Kind.CALL_RESULT,
                "net/minecraft/world/level/Level#getRainLevel(F)F", first ? level : "net/minecraft/world/level/Level", 5, 1));
        return edits;
    }

    /**
     * Applies edits to the class bytes. Every target method must exist under its runtime name;
     * a missing one, or a patch that cannot place itself, throws.
     */
    static byte[] transform(String className, byte[] bytes, List<VisualPatch> edits,
                            NameResolver names, long token) {
        ClassNode owner = new ClassNode();
        new ClassReader(bytes).accept(owner, 0);
        for (VisualPatch patch : edits) {
            MethodNode target = find(owner, patch, names);
            fullFrames(owner.name, target);
            switch (patch.kind) {
                case FOG_CONTROL -> FogControlPatch.apply(patch, target, names, token);
                case GLINT_PROGRAM, GLINT_TINT -> GlintTintPatch.apply(patch, target, names, token);
                case ARMOR_SCOPE, ARMOR_RGB, ARMOR_COLOR -> HitColorPatch.apply(patch, target, names, token);
                case CHANGER -> ParticleChangerPatch.apply(patch, target, names, token);
                // The TAB operand carries the release id.
                case TAB -> TabPatch.apply(owner, target, patch.operand, names, token);
                case POTION_PASS_FOIL -> PotionPassFoilPatch.apply(owner, target, names, patch.operand, token);
                default -> patch.apply(target, names, token);
            }
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        owner.accept(writer);
        return writer.toByteArray();
    }

    /** The edits written in this class; each checks its site count against count. */
    private void apply(MethodNode target, NameResolver names, long token) {
        int hits = 0;
        switch (kind) {
            case PAUSE_ANIMATION -> {
                // A paused ticker returns before it advances or uploads its frame.
                InsnList check = new InsnList();
                check.add(new VarInsnNode(Opcodes.ALOAD, 0));
                check.add(new LdcInsnNode(token));
                check.add(relay("AtlasAnimationRelay", "paused", "(" + OBJECT + "J)Z"));
                hits = returnIf(target, check, Opcodes.IFEQ);
            }
            case ADMIT -> {
                // A particle the relay refuses is dropped before the engine queues it.
                InsnList check = new InsnList();
                check.add(new VarInsnNode(Opcodes.ALOAD, slot(target, 0)));
                check.add(new LdcInsnNode(token));
                check.add(relay("VisualRelayV1", "admit", "(" + OBJECT + "J)Z"));
                hits = returnIf(target, check, Opcodes.IFNE);
            }
            case DETAIL_TOOLTIP -> {
                InsnList check = new InsnList();
                check.add(new LdcInsnNode(token));
                check.add(relay("RenderDetailsRelay", "hideTooltip", "(J)Z"));
                hits = returnIf(target, check, Opcodes.IFEQ);
            }
            case ITEM_ANGLE -> {
                // The stack is the first argument; each returned angle goes through the channel.
                for (AbstractInsnNode insn : target.instructions.toArray()) {
                    if (insn.getOpcode() != Opcodes.FRETURN) continue;
                    InsnList code = new InsnList();
                    code.add(new VarInsnNode(Opcodes.ALOAD, slot(target, 0)));
                    code.add(new LdcInsnNode(channel));
                    code.add(new LdcInsnNode(token));
                    code.add(relay("ItemAnimationRelay", "angle", "(F" + OBJECT + "IJ)F"));
                    target.instructions.insertBefore(insn, code);
                    hits++;
                }
            }
            case BLOCK_LIGHT -> {
                // count holds the argument index of the position handed to the sampler; every
                // packed light return is relayed.
                int position = slot(target, count);
                for (AbstractInsnNode insn : target.instructions.toArray()) {
                    if (insn.getOpcode() != Opcodes.IRETURN) continue;
                    InsnList code = new InsnList();
                    code.add(new VarInsnNode(Opcodes.ALOAD, position));
                    code.add(new LdcInsnNode(token));
                    code.add(relay("DynamicLightRelay", "light", "(I" + OBJECT + "J)I"));
                    target.instructions.insertBefore(insn, code);
                    hits++;
                }
                if (hits == 0) throw new IllegalArgumentException("No light return in " + method);
                return;
            }
            case FOIL_MATRIX, FOIL_SHADER, ATLAS_SOURCES, DETAIL_CLOUD -> {
                String result = Type.getReturnType(target.desc).getInternalName();
                for (AbstractInsnNode insn : target.instructions.toArray()) {
                    if (insn.getOpcode() != Opcodes.ARETURN) continue;
                    InsnList code = new InsnList();
                    switch (kind) {
                        case FOIL_MATRIX -> {
                            code.add(new VarInsnNode(Opcodes.ALOAD, 0));
                            code.add(new LdcInsnNode(token));
                            code.add(relay("FoilColorRelay", "matrix", "(" + OBJECT + OBJECT + "J)" + OBJECT));
                        }
                        case FOIL_SHADER -> {
                            // The shader's id and type are the two arguments.
                            code.add(new VarInsnNode(Opcodes.ALOAD, slot(target, 0)));
                            code.add(new VarInsnNode(Opcodes.ALOAD, slot(target, 1)));
                            code.add(new LdcInsnNode(token));
                            code.add(relay("FoilColorRelay", "shader",
                                    "(Ljava/lang/String;" + OBJECT + OBJECT + "J)Ljava/lang/String;"));
                        }
                        case ATLAS_SOURCES -> {
                            // The loaded source list, the resource manager and the atlas id.
                            code.add(new VarInsnNode(Opcodes.ALOAD, slot(target, 0)));
                            code.add(new VarInsnNode(Opcodes.ALOAD, slot(target, 1)));
                            code.add(new LdcInsnNode(token));
                            code.add(relay("CtmAtlasRelay", "expand", "(" + OBJECT + OBJECT + OBJECT + "J)" + OBJECT));
                        }
                        default -> {
                            code.add(new LdcInsnNode(token));
                            code.add(relay("RenderDetailsRelay", "clouds", "(" + OBJECT + "J)" + OBJECT));
                        }
                    }
                    if (kind != Kind.FOIL_SHADER) code.add(new TypeInsnNode(Opcodes.CHECKCAST, result));
                    target.instructions.insertBefore(insn, code);
                    hits++;
                }
            }
            case GLINT_UV -> {
                // The texture scale argument is scaled on entry; the speed read as a double is
                // multiplied into the animation time.
                int scale = slot(target, 0);
                InsnList entry = new InsnList();
                entry.add(new VarInsnNode(Opcodes.FLOAD, scale));
                entry.add(new LdcInsnNode(token));
                entry.add(relay("GlintRelay", "scale", "(FJ)F"));
                entry.add(new VarInsnNode(Opcodes.FSTORE, scale));
                for (AbstractInsnNode insn : target.instructions.toArray()) {
                    if (!(insn instanceof MethodInsnNode call) || !call.owner.equals("java/lang/Double")
                            || !call.name.equals("doubleValue")) continue;
                    InsnList code = new InsnList();
                    code.add(new LdcInsnNode(token));
                    code.add(relay("GlintRelay", "time", "(DJ)D"));
                    target.instructions.insert(insn, code);
                    hits++;
                }
                target.instructions.insert(entry);
            }
            case GLINT_ALPHA -> {
                if (target.desc.endsWith(")F")) {
                    for (AbstractInsnNode insn : target.instructions.toArray()) {
                        if (insn.getOpcode() != Opcodes.FRETURN) continue;
                        target.instructions.insertBefore(insn, filter("GlintRelay", "alpha", "(FJ)F", -1, token));
                        hits++;
                    }
                } else {
                    // The glint strength option's value, right where it is unboxed.
                    String strength = "net/minecraft/client/Options#glintStrength()Lnet/minecraft/client/OptionInstance;";
                    for (AbstractInsnNode insn : target.instructions.toArray()) {
                        if (!(insn instanceof MethodInsnNode call) || !matches(call, strength, null, names)) continue;
                        AbstractInsnNode at = insn.getNext();
                        while (at != null && !(at instanceof MethodInsnNode unbox && unbox.owner.equals("java/lang/Double")))
                            at = at.getNext();
                        if (at == null) break;
                        InsnList code = new InsnList();
                        boolean wide = ((MethodInsnNode) at).desc.endsWith("D");
                        if (wide) code.add(new InsnNode(Opcodes.D2F));
                        code.add(filter("GlintRelay", "alpha", "(FJ)F", -1, token));
                        if (wide) code.add(new InsnNode(Opcodes.F2D));
                        target.instructions.insert(at, code);
                        hits++;
                    }
                }
            }
            case MOB_DRAW -> {
                // After the renderer's own scale call the state (or entity) and the pose stack
                // in slot channel go to the draw callback.
                for (AbstractInsnNode insn : target.instructions.toArray()) {
                    if (!(insn instanceof MethodInsnNode call) || !matches(call, operand, receiver, names)) continue;
                    InsnList code = new InsnList();
                    code.add(new VarInsnNode(Opcodes.ALOAD, 1));
                    code.add(new VarInsnNode(Opcodes.ALOAD, channel));
                    code.add(new LdcInsnNode(token));
                    code.add(relay("MobSizeRelay", "draw", "(" + OBJECT + OBJECT + "J)V"));
                    target.instructions.insert(insn, code);
                    hits++;
                }
            }
            case MOB_EXTRACT -> {
                InsnList code = new InsnList();
                code.add(new VarInsnNode(Opcodes.ALOAD, 1));
                code.add(new VarInsnNode(Opcodes.ALOAD, channel));
                code.add(new LdcInsnNode(token));
                code.add(relay("MobSizeRelay", "extract", "(" + OBJECT + OBJECT + "J)V"));
                target.instructions.insert(code);
                hits = 1;
            }
            case TERRAIN_QUAD -> {
                // channel is the level's slot; the state and position follow it, and the quad
                // argument is replaced on entry by the relay's answer.
                String quad = "L" + names.className(receiver) + ";";
                int slot = (target.access & Opcodes.ACC_STATIC) == 0 ? 1 : 0, at = -1;
                for (Type argument : Type.getArgumentTypes(target.desc)) {
                    if (argument.getDescriptor().equals(quad)) at = slot;
                    slot += argument.getSize();
                }
                if (at < 0) throw new IllegalArgumentException("No quad argument in " + method);
                InsnList code = new InsnList();
                code.add(new VarInsnNode(Opcodes.ALOAD, channel));
                code.add(new VarInsnNode(Opcodes.ALOAD, channel + 2));
                code.add(new VarInsnNode(Opcodes.ALOAD, at));
                code.add(new LdcInsnNode(token));
                code.add(relay("TerrainQuadRelayV2", "quad", "(" + OBJECT + OBJECT + OBJECT + "J)" + OBJECT));
                code.add(new TypeInsnNode(Opcodes.CHECKCAST, names.className(receiver)));
                code.add(new VarInsnNode(Opcodes.ASTORE, at));
                target.instructions.insert(code);
                hits = 1;
            }
            case FIELD_WRITE, MODULE_FIELD -> {
                for (AbstractInsnNode insn : target.instructions.toArray()) {
                    if (!(insn instanceof FieldInsnNode field) || (field.getOpcode() != Opcodes.PUTFIELD
                            && field.getOpcode() != Opcodes.PUTSTATIC) || !field.desc.equals("F")
                            || !field.owner.equals(names.owner(operand)) || !field.name.equals(names.memberName(operand)))
                        continue;
                    target.instructions.insertBefore(insn, floatFilter(token));
                    hits++;
                }
            }
            case FLOAT_ARGUMENTS, FLOAT_COLOR -> {
                // The first three float arguments of the call: fog gains on channels channel to
                // channel + 2, or the weather tint bytes on channel + 1 to channel + 3.
                int base = kind == Kind.FLOAT_ARGUMENTS ? channel : channel + 1;
                for (AbstractInsnNode insn : target.instructions.toArray()) {
                    if (!(insn instanceof MethodInsnNode call) || !matches(call, operand, receiver, names)) continue;
                    int floats = Type.getArgumentTypes(call.desc).length;
                    int spare = target.maxLocals;
                    target.maxLocals += floats;
                    InsnList code = new InsnList();
                    for (int i = floats - 1; i > 0; i--) code.add(new VarInsnNode(Opcodes.FSTORE, spare + i));
                    for (int i = 0; i < floats; i++) {
                        if (i > 0) code.add(new VarInsnNode(Opcodes.FLOAD, spare + i));
                        if (i < 3) {
                            code.add(new LdcInsnNode(base + i));
                            code.add(new LdcInsnNode(token));
                            code.add(floatRelay());
                        }
                    }
                    target.instructions.insertBefore(insn, code);
                    hits++;
                }
            }
            case WORLD_COLOR -> {
                // The colour the getter returns, sky on channel 0 and fog on channel 1.
                for (AbstractInsnNode insn : target.instructions.toArray()) {
                    if (insn.getOpcode() != Opcodes.IRETURN) continue;
                    target.instructions.insertBefore(insn, filter("WorldColorRelay", "color", "(IIJ)I", channel, token));
                    hits++;
                }
            }
            case DETAIL_FLAG -> {
                // The option is read as OptionInstance.get() and unboxed; the unboxed flag goes
                // through index channel.
                for (AbstractInsnNode insn : target.instructions.toArray()) {
                    if (!(insn instanceof MethodInsnNode call) || !matches(call, operand, receiver, names)) continue;
                    AbstractInsnNode at = insn.getNext();
                    while (at != null && !(at instanceof MethodInsnNode unbox && unbox.owner.equals("java/lang/Boolean")
                            && unbox.name.equals("booleanValue"))) at = at.getNext();
                    if (at == null) break;
                    target.instructions.insert(at, filter("RenderDetailsRelay", "flag", "(ZIJ)Z", channel, token));
                    hits++;
                }
            }
            default -> {
                // Every other kind rewrites the result of each operand call.
                for (AbstractInsnNode insn : target.instructions.toArray()) {
                    if (!(insn instanceof MethodInsnNode call) || !matches(call, operand, receiver, names)) continue;
                    target.instructions.insert(insn, result(target, names, token));
                    hits++;
                }
            }
        }
        if (hits != count) throw new IllegalArgumentException(
                "Unexpected " + kind + " sites in " + method + ": " + hits);
    }

    /** The code that replaces an operand call's result on the stack. */
    private InsnList result(MethodNode target, NameResolver names, long token) {
        InsnList code = new InsnList();
        switch (kind) {
            case CALL_RESULT, MODULE_CALL -> code.add(floatFilter(token));
            case PACKED_COLOR -> code.add(filter("SkyWeatherRelay", "color", "(IIJ)I", channel, token));
            case HORIZON -> code.add(filter("SkyWeatherRelay", "horizon", "(DIJ)D", channel, token));
            case BIOME_RAIN -> code.add(filter("SkyWeatherRelay", "allowsPrecipitation", "(ZIJ)Z", channel, token));
            case PRECIPITATION -> {
                String type = names.className(SkyWeatherHooks.PRECIP);
                for (String value : new String[]{"RAIN", "SNOW"}) {
                    String symbol = SkyWeatherHooks.PRECIP + "#" + value;
                    code.add(new FieldInsnNode(Opcodes.GETSTATIC, type, names.memberName(symbol), "L" + type + ";"));
                }
                code.add(new LdcInsnNode(token));
                code.add(relay("SkyWeatherRelay", "precipitation", "(" + OBJECT + OBJECT + OBJECT + "J)" + OBJECT));
                code.add(new TypeInsnNode(Opcodes.CHECKCAST, type));
            }
            case POTION_FOIL -> {
                // The stack in slot channel and the model drawing it.
                code.add(new VarInsnNode(Opcodes.ALOAD, channel));
                code.add(new VarInsnNode(Opcodes.ALOAD, 0));
                code.add(new LdcInsnNode(token));
                code.add(relay("PotionFoilRelay", "foil", "(Z" + OBJECT + OBJECT + "J)Z"));
            }
            case DETAIL_SEED -> {
                code.add(new LdcInsnNode(token));
                code.add(relay("RenderDetailsRelay", "seed", "(JJ)J"));
            }
            default -> throw new UnsupportedOperationException("No rewrite for " + kind + " in " + method);
        }
        return code;
    }

    /** The weather or sky relay by feature, or the session relay, for a float on channel. */
    private InsnList floatFilter(long token) {
        InsnList code = new InsnList();
        code.add(new LdcInsnNode(channel));
        code.add(new LdcInsnNode(token));
        code.add(floatRelay());
        return code;
    }

    /** Module kinds go to the sky or weather relay, the others to the session relay. */
    private MethodInsnNode floatRelay() {
        if (kind == Kind.MODULE_CALL || kind == Kind.MODULE_FIELD || kind == Kind.FLOAT_COLOR)
            return relay("SkyWeatherRelay", feature == VisualSession.Feature.SKY_TIME ? "sky" : "weather", "(FIJ)F");
        return relay("VisualRelayV1", "filter", "(FIJ)F");
    }

    private static InsnList filter(String owner, String name, String descriptor, int channel, long token) {
        InsnList code = new InsnList();
        if (channel >= 0) code.add(new LdcInsnNode(channel));
        code.add(new LdcInsnNode(token));
        code.add(relay(owner, name, descriptor));
        return code;
    }

    private static MethodInsnNode relay(String owner, String name, String descriptor) {
        return new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE + owner, name, descriptor, false);
    }

    /**
     * Inserts check at entry and returns early when its boolean jumps past jump (IFEQ: return on
     * true, IFNE: return on false). Only void targets are edited this way.
     */
    private int returnIf(MethodNode target, InsnList check, int jump) {
        if (!target.desc.endsWith(")V")) throw new IllegalArgumentException("Not void: " + method);
        LabelNode go = new LabelNode();
        check.add(new JumpInsnNode(jump, go));
        check.add(new InsnNode(Opcodes.RETURN));
        check.add(go);
        check.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
        target.instructions.insert(check);
        return 1;
    }

    /** Local slot of argument index, counting this and two-slot arguments. */
    private static int slot(MethodNode target, int argument) {
        int slot = (target.access & Opcodes.ACC_STATIC) == 0 ? 1 : 0;
        Type[] arguments = Type.getArgumentTypes(target.desc);
        for (int i = 0; i < argument; i++) slot += arguments[i].getSize();
        return slot;
    }

    /**
     * True when call invokes symbol; receiver, when given, is the class the call site names.
     * Symbols outside the game (JOML, the JDK) are compared as written.
     */
    private static boolean matches(MethodInsnNode call, String symbol, String receiver, NameResolver names) {
        boolean game = symbol.startsWith("net/minecraft/") || symbol.startsWith("com/mojang/");
        String name = symbol.substring(symbol.indexOf('#') + 1, symbol.indexOf('('));
        String owner = receiver != null ? names.className(receiver)
                : game ? names.owner(symbol) : symbol.substring(0, symbol.indexOf('#'));
        return call.owner.equals(owner)
                && call.name.equals(game ? names.memberName(symbol) : name)
                && call.desc.equals(game ? names.descriptor(symbol) : symbol.substring(symbol.indexOf('(')));
    }

    private static MethodNode find(ClassNode owner, VisualPatch patch, NameResolver names) {
        String name = names.memberName(patch.method);
        String descriptor = names.descriptor(patch.method);
        if (!patch.parameters.isEmpty()) {
            int close = descriptor.indexOf(')');
            descriptor = descriptor.substring(0, close) + patch.parameters + descriptor.substring(close);
        }
        for (MethodNode method : owner.methods) {
            if (method.name.equals(name) && method.desc.equals(descriptor)) return method;
        }
        throw new IllegalArgumentException("Missing " + patch.method + " in " + owner.name);
    }

    /**
     * Rewrites the method's stack map frames as full frames, so that preserveReference can add a
     * local to each of them.
     */
    private static void fullFrames(String owner, MethodNode method) {
        List<Object> locals = new ArrayList<>();
        if ((method.access & Opcodes.ACC_STATIC) == 0) locals.add(owner);
        for (Type argument : Type.getArgumentTypes(method.desc)) locals.add(frameType(argument));
        for (AbstractInsnNode insn : method.instructions) {
            if (!(insn instanceof FrameNode frame)) continue;
            List<Object> stack = List.of();
            switch (frame.type) {
                case Opcodes.F_FULL, Opcodes.F_NEW -> {
                    locals = new ArrayList<>(frame.local == null ? List.of() : frame.local);
                    stack = frame.stack == null ? List.of() : frame.stack;
                }
                case Opcodes.F_APPEND -> locals.addAll(frame.local);
                case Opcodes.F_CHOP -> locals = new ArrayList<>(locals.subList(0, locals.size() - frame.local.size()));
                case Opcodes.F_SAME1 -> stack = frame.stack;
                default -> { }
            }
            frame.type = Opcodes.F_FULL;
            frame.local = new ArrayList<>(locals);
            frame.stack = new ArrayList<>(stack);
        }
    }

    private static Object frameType(Type type) {
        return switch (type.getSort()) {
            case Type.BOOLEAN, Type.BYTE, Type.CHAR, Type.SHORT, Type.INT -> Opcodes.INTEGER;
            case Type.FLOAT -> Opcodes.FLOAT;
            case Type.LONG -> Opcodes.LONG;
            case Type.DOUBLE -> Opcodes.DOUBLE;
            case Type.ARRAY -> type.getDescriptor();
            default -> type.getInternalName();
        };
    }

    /**
     * Copies the reference in local slot into a fresh local at method entry and returns the new
     * slot, so later code can still read the original value after the method reuses the slot.
     * The copy is added to every full frame of the method as an Object.
     */
    static int preserveReference(MethodNode method, int slot) {
        int copy = method.maxLocals;
        method.maxLocals = copy + 1;
        for (AbstractInsnNode insn : method.instructions) {
            if (!(insn instanceof FrameNode frame) || frame.type != Opcodes.F_FULL) continue;
            List<Object> locals = new ArrayList<>(frame.local == null ? List.of() : frame.local);
            int used = 0;
            for (Object local : locals) used += local == Opcodes.LONG || local == Opcodes.DOUBLE ? 2 : 1;
            for (; used < copy; used++) locals.add(Opcodes.TOP);
            locals.add("java/lang/Object");
            frame.local = locals;
        }
        InsnList code = new InsnList();
        code.add(new VarInsnNode(Opcodes.ALOAD, slot));
        code.add(new VarInsnNode(Opcodes.ASTORE, copy));
        method.instructions.insert(code);
        return copy;
    }

    /**
     * The nearest real instruction before insn, skipping labels, line numbers and frames; null at
     * the start of the list.
     */
    static AbstractInsnNode previous(AbstractInsnNode insn) {
        AbstractInsnNode at = insn.getPrevious();
        while (at != null && at.getOpcode() < 0) at = at.getPrevious();
        return at;
    }
}
