/*
 * Builds the instruction matchers and injected bytecode for item-rendering hooks, so that a hook
 * point in a rendering method can be found and its values reported to `ModernEventBridgeV1`.
 * `anchor` picks a matcher from the spec's site and from the signature text of the target method,
 * and resolves every symbol through the `NameResolver` once, when the matcher is built.
 * `DirectDrop` is both the matcher for one drop variant and a helper that copies two locals into
 * an array already on the stack. `copyCount` builds a self-contained instruction list that
 * replaces an int on the stack with the value an observer leaves in the reported array.
 */
package neutron.adapter.common.events;

import java.util.Iterator;
import java.util.function.Predicate;

import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;
import neutron.shaded.asm.commons.InstructionAdapter;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.FieldInsnNode;
import neutron.shaded.asm.tree.InsnList;
import neutron.shaded.asm.tree.LdcInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.shaded.asm.tree.VarInsnNode;
import neutron.spi.NameResolver;
import neutron.spi.UnresolvedSymbolException;

final class ItemRenderPatch {
	private ItemRenderPatch() {
	}

	/**
	 * Each branch resolves its symbols before returning, so a missing mapping fails here and not
	 * while instructions are scanned. Sites other than those tested fall through to a call match
	 * on the item-rendering method.
	 */
	static Predicate<AbstractInsnNode> anchor(HookSpec spec, NameResolver names) {
		String method = spec.methodSymbol();
		if (spec.site() == HookSpec.Site.ITEM_COUNT) {
			String field = "net/minecraft/client/renderer/entity/state/ItemClusterRenderState#count";
			String owner = names.owner(field);
			String name = names.memberName(field);
			// Only an int-typed GETFIELD of the resolved owner and name matches, so a read of a
			// same-named field on another class is ignored.
			return node -> node instanceof FieldInsnNode get && get.getOpcode() == Opcodes.GETFIELD
				&& get.owner.equals(owner) && get.name.equals(name) && get.desc.equals("I");
		}
		// Drop methods that take an `ItemEntity` parameter get `DirectDrop`, which can also
		// capture locals; other drop methods only match a rotation call.
		if (spec.site() == HookSpec.Site.ITEM_DROP && method.contains("(Lnet/minecraft/world/entity/item/ItemEntity;")) return new DirectDrop(names);
		if (spec.site() == HookSpec.Site.ITEM_DROP) {
			boolean modern = method.contains("MultiBufferSource;");
			String symbol = "com/mojang/blaze3d/vertex/PoseStack#mulPose(Lorg/joml/"
				+ (modern ? "Quaternionf" : "Quaternionfc") + ";)V";
			try {
				ModernZoomPatch.Call call = new ModernZoomPatch.Call(names, symbol);
				return node -> call.matches(node);
			} catch (UnresolvedSymbolException ignored) {
				// If the `mulPose` overload cannot be resolved, the rotation is matched as
				// `rotate(Axis, float)` instead.
				ModernZoomPatch.Call call = new ModernZoomPatch.Call(names,
					"com/mojang/blaze3d/vertex/PoseStack#rotate(Lcom/mojang/math/Axis;F)V");
				return node -> call.matches(node);
			}
		}
		if (spec.site() == HookSpec.Site.ITEM_OFFSET) {
			ModernZoomPatch.Call call = new ModernZoomPatch.Call(names,
				"com/mojang/blaze3d/vertex/PoseStack#pushPose()V");
			return node -> call.matches(node);
		}
		if (spec.site() == HookSpec.Site.ITEM_MAP) {
			ModernZoomPatch.Call scale = new ModernZoomPatch.Call(names,
				"com/mojang/blaze3d/vertex/PoseStack#scale(FFF)V");
			return node -> {
				if (!scale.matches(node)) return false;
				AbstractInsnNode previous = HookPatch.precedingInstruction(node);
				// A `scale` call matches only when the instruction before it pushes the float
				// constant 0.0078125f, so other `scale` calls in the method are skipped.
				return previous instanceof LdcInsnNode factor && Float.valueOf(0.0078125f).equals(factor.cst);
			};
		}
		boolean modern = method.contains("MultiBufferSource;");
		// Methods of `FirstPersonHandsAndItemsRenderer` anchor on `ItemStackRenderState.submit`;
		// all others anchor on `renderItem`, whose descriptor gains a boolean and takes
		// `MultiBufferSource` when the method text mentions it, and `SubmitNodeCollector`
		// otherwise.
		String symbol = method.contains("FirstPersonHandsAndItemsRenderer#")
			? "net/minecraft/client/renderer/item/ItemStackRenderState#submit("
				+ "Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;III)V"
			: "net/minecraft/client/renderer/ItemInHandRenderer#renderItem("
				+ "Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;"
				+ "Lnet/minecraft/world/item/ItemDisplayContext;" + (modern ? "Z" : "")
				+ "Lcom/mojang/blaze3d/vertex/PoseStack;" + (modern
					? "Lnet/minecraft/client/renderer/MultiBufferSource;"
					: "Lnet/minecraft/client/renderer/SubmitNodeCollector;")
				+ "I)V";
		ModernZoomPatch.Call call = new ModernZoomPatch.Call(names, symbol);
		return node -> call.matches(node);
	}

	static final class DirectDrop implements Predicate<AbstractInsnNode> {
		final ModernZoomPatch.Call spin;
		final ModernZoomPatch.Call model;
		final ModernZoomPatch.Call copies;

		DirectDrop(NameResolver names) {
			spin = new ModernZoomPatch.Call(names,
				"com/mojang/blaze3d/vertex/PoseStack#mulPose(Lorg/joml/Quaternionf;)V");
			model = new ModernZoomPatch.Call(names,
				"net/minecraft/client/renderer/entity/ItemRenderer#getModel(Lnet/minecraft/world/item/ItemStack;"
					+ "Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/LivingEntity;I)"
					+ "Lnet/minecraft/client/resources/model/BakedModel;");
			copies = new ModernZoomPatch.Call(names,
				"net/minecraft/client/renderer/entity/ItemEntityRenderer#getRenderAmount"
					+ "(Lnet/minecraft/world/item/ItemStack;)I");
		}

		@Override
		public boolean test(AbstractInsnNode node) {
			return spin.matches(node);
		}

		/**
		 * Expects an `Object[]` on top of the stack and leaves it there. It stores the model local
		 * at index 4 and the boxed copy count at index 5, so the array must be at least six long.
		 */
		void append(MethodNode method, InstructionAdapter ops) {
			Type object = Type.getType(Object.class);
			ops.dup();
			ops.iconst(4);
			ops.load(resultSlot(method, model, Opcodes.ASTORE), object);
			ops.astore(object);
			ops.dup();
			ops.iconst(5);
			ops.load(resultSlot(method, copies, Opcodes.ISTORE), Type.INT_TYPE);
			ops.invokestatic("java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;", false);
			ops.astore(object);
		}

		/**
		 * Finds the one local that receives a producer call's result. The first real instruction
		 * after each matching call must be a store with the given opcode. A second matching call,
		 * or a call whose result is not stored that way, throws. No matching call also throws.
		 */
		private int resultSlot(MethodNode method, ModernZoomPatch.Call producer, int store) {
			int slot = -1;
			for (AbstractInsnNode node : method.instructions) {
				if (!producer.matches(node)) continue;
				AbstractInsnNode assignment = node.getNext();
				while (assignment != null && assignment.getOpcode() < 0) assignment = assignment.getNext();
				if (slot >= 0 || !(assignment instanceof VarInsnNode variable) || variable.getOpcode() != store)
					throw new IllegalArgumentException("Ambiguous dropped item local " + producer);
				slot = variable.var;
			}
			if (slot < 0) throw new IllegalArgumentException("Missing dropped item local " + producer);
			return slot;
		}
	}

	/**
	 * Expects the original int on top of the stack and leaves an int in its place. A handler can
	 * change element 0 of the reported array to replace the value, for example a count of 3
	 * becomes 1 if the observer stores 1 there.
	 */
	static InsnList copyCount(HookSpec spec, String session) {
		MethodNode node = new MethodNode();
		InstructionAdapter ops = new InstructionAdapter(node);
		Type object = Type.getType(Object.class);
		ops.aconst(session);
		ops.aconst(spec.id());
		// Stack after `dup2X1` and `pop2`: session, id, count. The count is boxed and then stored
		// at index 0 of a new two-element array, which leaves session, id, array.
		ops.dup2X1();
		ops.pop2();
		ops.invokestatic("java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;", false);
		ops.iconst(2);
		ops.newarray(object);
		ops.dupX1();
		ops.swap();
		ops.iconst(0);
		ops.swap();
		ops.astore(object);
		if (spec.site() == HookSpec.Site.ITEM_COUNT) {
			ops.dup();
			ops.iconst(1);
			// Only the count site puts local 3 at index 1; for other sites index 1 stays null.
			ops.load(3, object);
			ops.astore(object);
		}
		// Keeps a copy of the array under the three arguments to `observe`, so index 0 can be read
		// back after the call.
		ops.dupX2();
		ops.invokestatic("neutron/bridge/ModernEventBridgeV1", "observe",
			"(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)V", false);
		ops.iconst(0);
		ops.aload(object);
		ops.checkcast(Type.getType(Integer.class));
		ops.invokevirtual("java/lang/Integer", "intValue", "()I", false);
		return node.instructions;
	}
}
