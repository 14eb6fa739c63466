/*
 * Describes how nametag presentation is hooked on each supported release. specs() picks, from the
 * release string, the extract, style and draw methods, and builds one HookSpec per aspect, with
 * ids of the form nametag-kind. anchor() maps each id to a predicate for its instruction in that
 * method. emit() builds the callback, which routes the value on the stack through
 * NamePresentationPatch.observeValue. The id is the only link between the three, and anchor()
 * throws for an id it does not know.
 */
package neutron.adapter.common.events;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;
import neutron.shaded.asm.commons.InstructionAdapter;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.InsnList;
import neutron.shaded.asm.tree.LdcInsnNode;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.shaded.asm.tree.VarInsnNode;
import neutron.spi.NameResolver;

/** Hook specs, anchors and callbacks for nametag presentation per release. */
final class NametagHooks {
    static final String RENDER = "net/minecraft/client/renderer/";
    static final String ENTITY = "net/minecraft/world/entity/Entity";
    static final String ER = RENDER + "entity/EntityRenderer";
    static final String STATE = RENDER + "entity/state/EntityRenderState";
    static final String COMPONENT = "net/minecraft/network/chat/Component";
    static final String POSE = "Lcom/mojang/blaze3d/vertex/PoseStack;";
    static final String FEATURE = RENDER + "feature/NameTagFeatureRenderer";
    static final String FONT = "net/minecraft/client/gui/Font";

    static List<HookSpec> specs(String release, HookSpec.Observer visible, HookSpec.Observer color,
            HookSpec.Observer scale, HookSpec.Observer alpha, HookSpec.Observer shadow,
            HookSpec.Observer score) {
        // Only 1.20.1 counts as live, and only it and 1.21.4 count as immediate. 26.2 and 26.3 are
        // late; every other release takes the deferred branch.
        boolean live = release.equals("1.20.1");
        boolean immediate = live || release.equals("1.21.4");
        boolean late = release.equals("26.2") || release.equals("26.3");

        // Live uses EntityRenderer#render. Late releases use extractNameTags with two extra double
        // parameters. The rest use extractRenderState.
        String extract = live ? ER + "#render(L" + ENTITY + ";FF" + POSE
                + "Lnet/minecraft/client/renderer/MultiBufferSource;I)V"
                : ER + (late ? "#extractNameTags" : "#extractRenderState")
                    + "(L" + ENTITY + ";L" + STATE + ";F" + (late ? "DD" : "") + ")V";
        String style;
        String draw;
        // Immediate releases style and draw in the same renderNameTag method, which takes the
        // entity when live and the render state otherwise.
        if (immediate) {
            style = ER + "#renderNameTag(L" + (live ? ENTITY : STATE) + ";L" + COMPONENT
                    + ";" + POSE + "Lnet/minecraft/client/renderer/MultiBufferSource;I)V";
            draw = style;
        } else {
            // Releases starting with 26. look for CameraRenderState in a level subpackage.
            String camera = "net/minecraft/client/renderer/state/" + (release.startsWith("26.") ? "level/" : "") + "CameraRenderState";
            // Late releases hook submitNameTag, without the trailing double parameter; the others
            // hook the feature's Storage#add.
            style = (late ? "net/minecraft/client/renderer/SubmitNodeCollection#submitNameTag"
                    : FEATURE + "$Storage#add") + "(" + POSE + "Lnet/minecraft/world/phys/Vec3;"
                    + "ILnet/minecraft/network/chat/Component;ZI" + (late ? "" : "D") 
                    + "L" + camera + ";)V";
            draw = switch (release) {
                case "26.3" -> "net/minecraft/client/renderer/SubmitNodeCollection#nameTag("
                        + "Lorg/joml/Matrix4f;FFLnet/minecraft/util/FormattedCharSequence;IIIL"
                        + FONT + "$DisplayMode;)Lnet/minecraft/client/renderer/feature/"
                        + "TextFeatureRenderer$Submit;";
                case "26.2" -> FEATURE + "#prepareText(L" + FONT + ";L" + FEATURE
                        + "$Submit;)L" + FONT + "$PreparedText;";
                // Covers every deferred release other than 26.2 and 26.3, using renderTranslucent
                // on other 26.x releases and render before them.
                default -> FEATURE + (release.startsWith("26.") ? "#renderTranslucent" : "#render")
                        + "(Lnet/minecraft/client/renderer/SubmitNodeCollection;"
                        + "Lnet/minecraft/client/renderer/MultiBufferSource$BufferSource;"
                        + "L" + FONT + ";)V";
            };
        }
        // Visible and color share the extract method, and scale and alpha share the style method.
        // Shadow passes 1 for late releases and 2 for the others.
        ArrayList<HookSpec> specs = new ArrayList<>(List.of(
                spec("visible", extract, 1, visible), spec("color", extract, 1, color),
                spec("scale", style, 3, scale),
                spec("alpha", style, 1, alpha),
                spec("shadow", draw, late ? 1 : 2, shadow)));
        // Score is hooked only on deferred releases; 1.21.11 hooks it in AvatarRenderer instead of
        // the extract method.
        if (!immediate) {
            String scoreMethod = release.equals("1.21.11")
                    ? RENDER + "entity/player/AvatarRenderer#extractRenderState(Lnet/minecraft/world/entity/Avatar;"
                        + "L" + RENDER + "entity/state/AvatarRenderState;F)V"
                    : extract;
            specs.add(spec("score", scoreMethod, 1, score));
        }
        return specs;
    }

    private static HookSpec spec(String kind, String method, int count, HookSpec.Observer observer) {
        return new HookSpec("nametag-" + kind, method, HookSpec.Site.NAMETAG, count, List.of(), false, observer);
    }

    /** Returns the predicate that matches the anchor instruction of the given spec. */
    static Predicate<AbstractInsnNode> anchor(HookSpec spec, NameResolver names) {
        String method = spec.methodSymbol();
        // Detects the 1.20.1 extract signature. It decides whether shouldShowName takes an extra
        // double and whether color anchors on getDisplayName or getNameTag.
        boolean live = method.contains("#render(L" + ENTITY);
        return switch (spec.id()) {
            case "nametag-visible" -> {
                ModernZoomPatch.Call call = new ModernZoomPatch.Call(names,
                        ER + "#shouldShowName(L" + ENTITY + ";" + (live ? "" : "D") + ")Z");
                yield call::matches;
            }
            case "nametag-color" -> {
                ModernZoomPatch.Call call = new ModernZoomPatch.Call(names, live ? ENTITY + "#getDisplayName()L" + COMPONENT + ";"
                        : ER + "#getNameTag(L" + ENTITY + ";)L" + COMPONENT + ";");
                yield call::matches;
            }
            case "nametag-score" -> {
                String id = (method.contains("AvatarRenderer")
                        ? "net/minecraft/client/entity/ClientAvatarEntity" : ENTITY)
                        + "#belowNameDisplay()L" + COMPONENT + ";";
                ModernZoomPatch.Call call = new ModernZoomPatch.Call(names, id);
                // Unlike Call.matches, this ignores the opcode, so the score call matches however
                // it is invoked.
                yield insn -> insn instanceof MethodInsnNode m && m.owner.equals(call.owner())
                        && m.name.equals(call.name()) && m.desc.equals(call.desc());
            }
            case "nametag-alpha" -> insn -> {
                // Anchors on a float-to-float virtual call whose argument is the constant 0.25f,
                // loaded directly before it.
                if (insn instanceof MethodInsnNode m && m.getOpcode() == Opcodes.INVOKEVIRTUAL && m.desc.equals("(F)F")
                        && HookPatch.precedingInstruction(m) instanceof LdcInsnNode load
                        && java.lang.Float.valueOf(0.25f).equals(load.cst)) return true;
                return false;
            };
            case "nametag-scale" -> insn -> {
                // Comparing the absolute value accepts both 0.025f and -0.025f.
                if (insn instanceof LdcInsnNode load && load.cst instanceof java.lang.Float f
                        && Math.abs(f) == 0.025f) return true;
                return false;
            };
            case "nametag-shadow" -> insn -> {
                // The shadow flag is an ICONST_0. In the 26.3 nameTag method it must follow ALOAD
                // 3. Elsewhere it must follow ICONST_M1, an integer constant, or a no-argument int
                // call.
                if (insn.getOpcode() != Opcodes.ICONST_0) return false;
                AbstractInsnNode before = HookPatch.precedingInstruction(insn);
                return method.contains("#nameTag(")
                        ? before instanceof VarInsnNode v && v.getOpcode() == Opcodes.ALOAD && v.var == 3
                        : before.getOpcode() == Opcodes.ICONST_M1 || before instanceof LdcInsnNode c
                                && c.cst instanceof Integer || before instanceof MethodInsnNode m && m.desc.equals("()I");
            };
            default -> throw new IllegalArgumentException(spec.id());
        };
    }

    /** Passes the value on the stack through the bridge and leaves the observed value in its place. */
    static InsnList emit(HookSpec spec, String session, String component) {
        MethodNode code = new MethodNode();
        InstructionAdapter out = new InstructionAdapter(code);
        // Color and score values are Component references, so they skip boxing and are cast to the
        // component type. Shadow and visible values are booleans; scale and alpha values are
        // floats.
        boolean color = spec.id().equals("nametag-color") || spec.id().equals("nametag-score");
        boolean entity = color || spec.id().equals("nametag-visible");
        boolean flag = spec.id().equals("nametag-shadow") || spec.id().equals("nametag-visible");
        String wrapper = flag ? "java/lang/Boolean" : "java/lang/Float";
        String primitive = flag ? "Z" : "F";
        out.aconst(session); out.aconst(spec.id());

        // Moves session and id below the value. This works because boolean, float and reference
        // values all take one stack slot.
        out.dup2X1();
        out.pop2();
        if (!color) {
            out.invokestatic(wrapper, "valueOf", "(" + primitive + ")L" + wrapper + ";", false);
        }
        boolean visibility = spec.id().equals("nametag-visible");
        // Visible, color and score also send local 1. Visible adds the float in local 3 and,
        // except in the 1.20.1 render method, local 2. So a non-live visible hook sends an array
        // of length 4 and a live one an array of length 3.
        NamePresentationPatch.observeValue(out, entity ? 1 : -1,
                visibility ? 3 : -1,
                visibility && !spec.methodSymbol().contains("#render(") ? 2 : -1);
        // The component argument is an internal class name, used as it is for the cast.
        out.checkcast(Type.getObjectType(color ? component : wrapper));
        if (!color) {
            out.invokevirtual(wrapper, flag ? "booleanValue" : "floatValue", "()" + primitive, false);
        }
        return code.instructions;
    }
}
