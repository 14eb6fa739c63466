/*
 * Describes two bytecode edits per release for armor hit coloring and applies them. patches builds
 * the symbols: a scope edit on the armor layer's render or submit method, whose operand is the
 * static overlay-coordinate getter. The second is a color edit on the legacy renderModel or on the
 * per-layer color getter. apply inserts calls to static methods of neutron/bridge/HitColorRelay:
 * enter and leave around the armor layer body, and channel or layer on the color values.
 */
package neutron.adapter.common.visual;

import java.util.List;

import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.tree.FrameNode;
import neutron.shaded.asm.tree.InsnList;
import neutron.shaded.asm.tree.InsnNode;
import neutron.shaded.asm.tree.LabelNode;
import neutron.shaded.asm.tree.LdcInsnNode;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.shaded.asm.tree.TryCatchBlockNode;
import neutron.shaded.asm.tree.VarInsnNode;
import neutron.spi.NameResolver;

/** Builds and applies the release-specific body rewrites for hit coloring of armor. */
final class HitColorPatch {
	static final String RELAY = "neutron/bridge/HitColorRelay";

	static List<VisualPatch> patches(String release) {
		boolean legacy = release.equals("1.20.1");
		boolean intermediate = release.equals("1.21.4");
		var entity = "net/minecraft/world/entity/LivingEntity";
		var render = "net/minecraft/client/renderer/entity/";
		// The legacy overlay getter takes the entity itself; later releases take the render state.
		var state = legacy ? entity : render + "state/LivingEntityRenderState";
		var pose = "Lcom/mojang/blaze3d/vertex/PoseStack;";
		var buffer = "Lnet/minecraft/client/renderer/" +
			(legacy || intermediate ? "MultiBufferSource;" : "SubmitNodeCollector;");
		var armor = render + "layers/HumanoidArmorLayer#";
		var scope = armor + (legacy || intermediate ? "render(" : "submit(") + pose + buffer + "IL" +
			(legacy ? entity + ";FFFFFF" : render + "state/HumanoidRenderState;FF") + ")V";
		var overlay = render + "LivingEntityRenderer#getOverlayCoords(L" + state + ";F)I";
		var model = legacy
			? armor + "renderModel(" + pose + buffer +
				"ILnet/minecraft/world/item/ArmorItem;Lnet/minecraft/client/model/HumanoidModel;" +
				"ZFFFLjava/lang/String;)V"
			: render + "layers/EquipmentLayerRenderer#getColorForLayer(" +
				"Lnet/minecraft/client/resources/model/EquipmentClientInfo$Layer;I)I";
		return List.of(
			patch(scope, VisualPatch.Kind.ARMOR_SCOPE, overlay),
			patch(model, legacy ? VisualPatch.Kind.ARMOR_RGB : VisualPatch.Kind.ARMOR_COLOR, null));
	}

	private static VisualPatch patch(String method, VisualPatch.Kind kind, String operand) {
		return new VisualPatch(VisualSession.Feature.HIT_COLOR, method, kind, operand, null, 0, 1);
	}

	static void apply(VisualPatch patch, MethodNode method, NameResolver names, long token) {
		var entry = new InsnList();
		switch (patch.kind()) {
			case ARMOR_SCOPE -> {
				var overlay = patch.operand();
				// Local 4 and a 0f feed the overlay getter, and its int result goes to enter
				// together with the token.
				entry.add(new VarInsnNode(Opcodes.ALOAD, 4));
				entry.add(new InsnNode(Opcodes.FCONST_0));
				entry.add(new MethodInsnNode(Opcodes.INVOKESTATIC, names.owner(overlay),
					names.memberName(overlay), names.descriptor(overlay), false));
				entry.add(new LdcInsnNode(token));
				entry.add(call("enter", "(IJ)V"));
				// start comes after the enter call, so a throw from the overlay getter or from
				// enter is not covered and never triggers a leave without an enter.
				var start = new LabelNode();
				entry.add(start);
				for (var insn : method.instructions.toArray()) {
					// Every plain RETURN calls leave first, so each normal exit balances the
					// enter.
					if (insn.getOpcode() == Opcodes.RETURN) {
						method.instructions.insertBefore(insn, call("leave", "()V"));
					}
				}
				var end = new LabelNode();
				method.instructions.add(end);
				// Handler frame with no locals and the caught Throwable on the stack.
				method.instructions.add(new FrameNode(Opcodes.F_NEW, 0, null, 1,
					new Object[] {"java/lang/Throwable"}));
				method.instructions.add(call("leave", "()V"));
				method.instructions.add(new InsnNode(Opcodes.ATHROW));
				// A null type catches everything, so any exception from the body also runs leave
				// before ATHROW rethrows it.
				method.tryCatchBlocks.add(new TryCatchBlockNode(start, end, end, null));
			}
			case ARMOR_RGB -> {
				for (int i = 0; i < 3; i++) {
					// Locals 7, 8 and 9 are each replaced by channel(value, shift) with shifts 16,
					// 8 and 0, before any original code reads them.
					entry.add(new VarInsnNode(Opcodes.FLOAD, 7 + i));
					entry.add(new LdcInsnNode(16 - 8 * i));
					entry.add(call("channel", "(FI)F"));
					entry.add(new VarInsnNode(Opcodes.FSTORE, 7 + i));
				}
			}
			case ARMOR_COLOR -> {
				for (var insn : method.instructions.toArray()) {
					// Each IRETURN first passes its int through layer, so every returned layer
					// color is rewritten.
					if (insn.getOpcode() == Opcodes.IRETURN) {
						method.instructions.insertBefore(insn, call("layer", "(I)I"));
					}
				}
			}
			default -> throw new IllegalArgumentException(patch.method());
		}
		// Puts the entry code at the very start; for ARMOR_COLOR the list is empty and nothing is
		// added.
		method.instructions.insert(entry);
	}

	private static MethodInsnNode call(String name, String descriptor) {
		return new MethodInsnNode(Opcodes.INVOKESTATIC, RELAY, name, descriptor, false);
	}
}
