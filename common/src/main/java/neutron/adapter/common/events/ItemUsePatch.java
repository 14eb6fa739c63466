/*
 * Finds and instruments the call through which an item-use method calls the item's own use method,
 * reporting the item and arguments to `ModernEventBridgeV1` under the event name `local-item-use`.
 * `anchor` recognises the call, and `match` looks for it first in the named method. If the call is
 * not there, `match` follows a Fabric event wrapper's `invokedynamic` to a MixinExtras bridge
 * method that takes an argument array. `apply` then chooses between the two cases by the
 * descriptor of the method it was given. Each injected block is bracketed by no-op marker
 * constants tagged with the session.
 */
package neutron.adapter.common.events;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import neutron.shaded.asm.Handle;
import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.ClassNode;
import neutron.shaded.asm.tree.InsnNode;
import neutron.shaded.asm.tree.InvokeDynamicInsnNode;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.shaded.asm.tree.VarInsnNode;
import neutron.spi.NameResolver;

final class ItemUsePatch {
	private static final String FABRIC_WRAPPER =
		"$fabric-events-interaction-v0$handleUseEvent";
	private static final String OPERATION =
		"Lcom/llamalad7/mixinextras/injector/wrapoperation/Operation;";

	/**
	 * The target symbol is the spec's method with its owner changed from `ItemStack` to `Item`. A
	 * call matches if it is fed by `getItem()` and locals 1 to 3, or if it is preceded by a POP
	 * and followed directly by ARETURN.
	 */
	static Predicate<AbstractInsnNode> anchor(HookSpec spec, NameResolver names) {
		ModernZoomPatch.Call use = new ModernZoomPatch.Call(names,
			spec.methodSymbol().replace("ItemStack#", "Item#"));
		ModernZoomPatch.Call item = new ModernZoomPatch.Call(names,
			"net/minecraft/world/item/ItemStack#getItem()Lnet/minecraft/world/item/Item;");
		return node -> {
			if (!use.matches(node)) return false;
			if (directCapture(item, node)) return true;
			AbstractInsnNode pop = HookPatch.precedingInstruction(node);
			if (!(pop instanceof InsnNode drop) || drop.getOpcode() != Opcodes.POP) return false;
			AbstractInsnNode next = node.getNext();
			return next instanceof InsnNode result && result.getOpcode() == Opcodes.ARETURN;
		};
	}

	// A synthetic private static bridge taking the argument array and returning the source's type.
	static boolean bridgeMethod(MethodNode method, String sourceDescriptor) {
		return method.name.startsWith("mixinextras$bridge$")
			&& method.desc.equals("([Ljava/lang/Object;)"
				+ Type.getReturnType(sourceDescriptor).getDescriptor())
			&& (method.access & 0x100a/* SYNTHETIC | STATIC | PRIVATE */) == 0x100a;
	}

	/**
	 * Returns the single call site to patch. Direct matches in the source method win, and more
	 * than one of them throws. Otherwise exactly one bridge handle must be found, and exactly one
	 * bridge method with that name and descriptor must contain exactly one anchor match.
	 */
	static HookPatch.Edit match(ClassNode owner, HookPatch patch) {
		MethodNode source = owner.methods.stream().filter(method ->
			method.name.equals(patch.name()) && method.desc.equals(patch.descriptor())).findFirst()
			.orElseThrow(() -> new IllegalArgumentException("missing item use method"));
		List<AbstractInsnNode> direct = new ArrayList<>();
		for (AbstractInsnNode node : source.instructions) {
			// Requiring a local load just before the call keeps only direct calls, not the
			// POP-preceded form.
			if (patch.anchor().test(node) && node.getPrevious() instanceof VarInsnNode) direct.add(node);
		}
		if (direct.size() == 1) return new HookPatch.Edit(source, direct, patch, owner.name);
		if (!direct.isEmpty()) throw new IllegalArgumentException("ambiguous item use call");

		List<Handle> bridges = new ArrayList<>();
		for (AbstractInsnNode node : source.instructions) {
			if (!(node instanceof MethodInsnNode call) || call.getOpcode() != Opcodes.INVOKEVIRTUAL
				|| !owner.name.equals(call.owner) || !call.name.endsWith(FABRIC_WRAPPER)) continue;
			AbstractInsnNode factory = HookPatch.precedingInstruction(call);
			if (!(factory instanceof InvokeDynamicInsnNode bind)
				|| !bind.desc.equals("()" + OPERATION)) continue;
			for (Object argument : bind.bsmArgs) {
				if (argument instanceof Handle target && target.getTag() == Opcodes.H_INVOKESTATIC
					&& owner.name.equals(target.getOwner())) bridges.add(target);
			}
		}
		if (bridges.size() != 1) {
			throw new IllegalArgumentException("missing or ambiguous wrapped item use bridge");
		}
		Handle target = bridges.get(0);
		for (MethodNode method : owner.methods) {
			if (!bridgeMethod(method, source.desc) || !method.name.equals(target.getName())
				|| !method.desc.equals(target.getDesc())) continue;
			List<AbstractInsnNode> calls = new ArrayList<>();
			for (AbstractInsnNode node : method.instructions) {
				if (patch.anchor().test(node)) calls.add(node);
			}
			// Bridge candidates with zero or several anchor matches are skipped in favour of the
			// next method.
			if (calls.size() != 1) continue;
			return new HookPatch.Edit(method, calls, patch, owner.name);
		}
		throw new IllegalArgumentException("missing or ambiguous native call in wrapped item use");
	}

	private static boolean directCapture(ModernZoomPatch.Call item, AbstractInsnNode node) {
		// Walks backwards over exactly ALOAD 3, ALOAD 2, ALOAD 1 with no gaps, then requires the
		// `getItem()` call just before them.
		AbstractInsnNode cursor = node.getPrevious();
		for (int slot = 3; slot >= 1; slot--) {
			if (!(cursor instanceof VarInsnNode arg) || arg.getOpcode() != Opcodes.ALOAD
				|| arg.var != slot) return false;
			cursor = cursor.getPrevious();
		}
		return item.matches(cursor);
	}

	static void apply(MethodNode method, AbstractInsnNode call, String session) {
		// In an array-argument bridge, the argument array itself, local 0, is reported just after
		// the call.
		if (method.desc.startsWith("([Ljava/lang/Object;)")) {
			MethodNode capture = new MethodNode();
			marker(capture, session, "start");
			capture.visitLdcInsn(session);
			capture.visitLdcInsn("local-item-use");
			capture.visitVarInsn(Opcodes.ALOAD, 0);
			capture.visitMethodInsn(Opcodes.INVOKESTATIC, "neutron/bridge/ModernEventBridgeV1",
				"observe", "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)V", false);
			marker(capture, session, "end");
			method.instructions.insert(call, capture.instructions);
			return;
		}
		MethodNode capture = new MethodNode();
		marker(capture, session, "start");
		capture.visitInsn(Opcodes.DUP);
		marker(capture, session, "end");
		// The three instructions before the call are the loads of locals 1 to 3, so the DUP lands
		// right after `getItem()` and keeps a copy of the item below the call's arguments.
		method.instructions.insertBefore(call.getPrevious().getPrevious().getPrevious(),
			capture.instructions);

		// Stores the duplicated item in a fresh local, then reports it with the first two arguments.
		MethodNode emit = new MethodNode();
		marker(emit, session, "start");
		emit.visitInsn(Opcodes.SWAP);
		// `maxLocals` is used as the first free slot for the saved item. After SWAP, the call's
		// result is back on top once the item is stored.
		int slot = method.maxLocals;
		emit.visitVarInsn(Opcodes.ASTORE, slot);
		emit.visitLdcInsn(session);
		emit.visitLdcInsn("local-item-use");
		emit.visitInsn(Opcodes.ICONST_3);
		emit.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
		for (int operand = 0; operand < 3; operand++) {
			emit.visitInsn(Opcodes.DUP);
			emit.visitInsn(Opcodes.ICONST_0 + operand);
			// Element 0 is the saved item; elements 1 and 2 are locals 1 and 2.
			emit.visitVarInsn(Opcodes.ALOAD, operand == 0 ? slot : operand);
			emit.visitInsn(Opcodes.AASTORE);
		}
		emit.visitMethodInsn(Opcodes.INVOKESTATIC, "neutron/bridge/ModernEventBridgeV1", "observe",
			"(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)V", false);
		marker(emit, session, "end");
		method.instructions.insert(call, emit.instructions);
	}

	/**
	 * Pushes and pops a session-tagged string, so it marks a position without changing the stack.
	 */
	private static void marker(MethodNode node, String session, String phase) {
		node.visitLdcInsn(session + "/itemuse/" + phase);
		node.visitInsn(Opcodes.POP);
	}

}
