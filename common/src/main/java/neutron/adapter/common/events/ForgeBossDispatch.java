/*
 * Finds the branch on the event bus result inside Forge's boss-progress dispatch and inserts code
 * there that passes the event's increment to a separate relay class. hook and patch name the
 * target method, whose descriptor depends on the release through the graphics type. verifyRelay
 * checks that the relay the patched code calls is the one defined in the game loader. sites
 * accepts only one exact instruction shape, and apply patches the single branch it returns.
 */
package neutron.adapter.common.events;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Arrays;
import java.util.List;

import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.FieldInsnNode;
import neutron.shaded.asm.tree.JumpInsnNode;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.shaded.asm.tree.TypeInsnNode;
import neutron.shaded.asm.tree.VarInsnNode;

/// Recognizes the Forge boss-overlay event dispatch and owns its increment relay.
final class ForgeBossDispatch {
	static final String OWNER = "net/minecraftforge/client/ForgeHooksClient";
	static final String METHOD = "onCustomizeBossEventProgress";
	static final String EVENT =
			"net/minecraftforge/client/event/CustomizeGuiOverlayEvent$BossEventProgress";
	static final String RELAY = "neutron/bridge/ForgeBossIncrementV1";
	static final String ID = "bossbar.forge.dispatch";

	static HookSpec hook(String release) {
		var desc = "(L" + ModernBossFeed.graphics(release) + ";Lcom/mojang/blaze3d/platform/Window;"
				+ "Lnet/minecraft/client/gui/components/LerpingBossEvent;III)L" + EVENT + ";";
		return new HookSpec(
				ID, OWNER + "#" + METHOD + desc, HookSpec.Site.FORGE_BOSS_DISPATCH,
				1, List.of(), false, (event, args) -> {});
	}

	static HookPatch patch(HookSpec spec) {
		var symbol = spec.methodSymbol();
		// The substring from the first parenthesis is the bare descriptor, paired with the plain
		// method name.
		return new HookPatch(spec, METHOD, symbol.substring(symbol.indexOf('(')));
	}

	/// Checks that the increment relay resolves with the expected methods and is the same
	/// class the owner's loader sees.
	static void verifyRelay(ClassLoader gameLoader, Class<?> owner) throws Exception {
		var relay = EventBridge.define(gameLoader, RELAY);
		var lookup = MethodHandles.publicLookup();
		// These lookups only throw when record(int) or take() is missing or not public static.
		lookup.findStatic(relay, "record", MethodType.methodType(void.class, int.class));
		lookup.findStatic(relay, "take", MethodType.methodType(int.class));
		// The class the owner's loader resolves by name must be the very class just defined, or
		// instrumented code would link against another copy.
		if (Class.forName(relay.getName(), false, owner.getClassLoader()) != relay) {
			throw new IllegalStateException("incompatible boss increment relay visible to "
					+ owner.getName());
		}
	}

	/// Returns the branch after the event dispatch when the method matches the expected Forge
	/// shape exactly, otherwise nothing.
	static List<AbstractInsnNode> sites(MethodNode method) {
		// Only static methods without exception handlers are considered.
		if ((method.access & Opcodes.ACC_STATIC) == 0 || !method.tryCatchBlocks.isEmpty()) {
			return List.of();
		}
		// Labels, line numbers and frames have opcode -1, so ops holds only real instructions and
		// the fixed indexes below stay stable.
		var ops = Arrays.stream(method.instructions.toArray())
				.filter(node -> node.getOpcode() >= 0).toList();
		int[] shape = {187, 89, 25, 25, 184, 182, 3, 185, 25, 21, 21, 21, 183, 58, 178, 25, 185,
				153, 1, 167, 25, 176};
		// Any mismatch in the opcode sequence rejects the method, and the casts below rely on this
		// exact match.
		if (!Arrays.equals(shape, ops.stream().mapToInt(AbstractInsnNode::getOpcode).toArray())) {
			return List.of();
		}
		// Indexes 2 and 3 load slots 1 and 0, so the constructor receives Window before graphics
		// although the method takes graphics first; indexes 8 to 11 pass the boss event and three
		// ints from slots 2 to 5 in order.
		var loads = new int[]{2, 3, 8, 9, 10, 11};
		var slots = new int[]{1, 0, 2, 3, 4, 5};
		for (int i = 0; i < loads.length; i++) {
			if (((VarInsnNode) ops.get(loads[i])).var != slots[i]) return List.of();
		}
		var ctor = (MethodInsnNode) ops.get(12);
		var graphics = Type.getArgumentTypes(method.desc)[0].getDescriptor();
		var constructor = "(Lcom/mojang/blaze3d/platform/Window;" + graphics
				+ "FLnet/minecraft/client/gui/components/LerpingBossEvent;III)V";
		var bus = (FieldInsnNode) ops.get(14);
		var post = (MethodInsnNode) ops.get(16);
		// The local stored at index 13 holds the new event, and both index 15 and index 20 must
		// load it.
		int event = ((VarInsnNode) ops.get(13)).var;
		// The instruction after the branch target at index 17 must be the event load at 20, and
		// the one after the jump target at 19 must be the return at 21, so both paths end at the
		// same return.
		if (!((TypeInsnNode) ops.get(0)).desc.equals(EVENT)
				|| !ctor.owner.equals(EVENT) || !ctor.name.equals("<init>")
				|| !ctor.desc.equals(constructor)
				|| !bus.owner.equals(EVENT) || !bus.name.equals("BUS")
				|| !post.owner.equals("net/minecraftforge/eventbus/api/bus/CancellableEventBus")
				|| !bus.desc.equals("L" + post.owner + ";")
				|| !post.name.equals("post")
				|| !post.desc.equals("(Lnet/minecraftforge/eventbus/internal/Event;)Z")
				|| ((VarInsnNode) ops.get(15)).var != event
				|| ((VarInsnNode) ops.get(20)).var != event
				|| BossRowsPatch.next(((JumpInsnNode) ops.get(17)).label) != ops.get(20)
				|| BossRowsPatch.next(((JumpInsnNode) ops.get(19)).label) != ops.get(21)) {
			return List.of();
		}
		// Only the branch after post is returned, so apply inserts code while post's result is
		// still on the stack.
		return List.of(ops.get(17));
	}

	/// Before the branch, records the event's increment in the relay between session markers.
	static void apply(MethodNode method, AbstractInsnNode site, String session) {
		var code = new MethodNode();
		ForgeBossRowPatch.marker(code, session, "start");
		// The variable comes from the load after the branch target, which is the event local
		// checked in sites.
		code.visitVarInsn(Opcodes.ALOAD,
				((VarInsnNode) BossRowsPatch.next(((JumpInsnNode) site).label)).var);
		code.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
				"net/minecraftforge/client/event/CustomizeGuiOverlayEvent$BossEventProgress",
				"getIncrement", "()I", false);
		// The load, getIncrement and record together leave the stack as they found it, so the
		// branch still tests post's result.
		code.visitMethodInsn(Opcodes.INVOKESTATIC, ForgeBossDispatch.RELAY, "record",
				"(I)V", false);
		ForgeBossRowPatch.marker(code, session, "end");
		method.instructions.insertBefore(site, code.instructions);
	}
}
