/*
 * Lets a listener rewrite or zero the damage-tilt strength that GameRenderer.bobHurt reads. hook
 * builds a spec whose descriptor depends on the release, strengthRead finds the one instruction in
 * that method body that yields the strength double, and callback builds the instructions that
 * replace that value right after it. The spec's own listener zeroes the value while suppress is
 * set, and suppressDamageTilt may set suppress from any thread.
 */
package neutron.adapter.common.events;

import java.util.List;
import java.util.function.Predicate;

import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;
import neutron.shaded.asm.commons.InstructionAdapter;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.FieldInsnNode;
import neutron.shaded.asm.tree.InsnList;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.shaded.asm.tree.TypeInsnNode;
import neutron.spi.NameResolver;
import neutron.spi.port.DamageTiltAccess;

/// The damage-tilt event: `GameRenderer.bobHurt`, where the vanilla option scales the camera roll.
public final class DamageTilt implements DamageTiltAccess {
	/// The event id, also used as the hook id.
	public static final String EVENT = "damage-tilt-strength";

	private static final String STATE = "Lnet/minecraft/client/renderer/state/level/CameraRenderState;";
	private static final String POSE =
			"Lcom/mojang/blaze3d/vertex/PoseStack;";
	private static final String FIELD =
			"net/minecraft/client/renderer/state/OptionsRenderState#damageTiltStrength";
	private static final String OPTION =
			"net/minecraft/client/Options#damageTiltStrength()Lnet/minecraft/client/OptionInstance;";
	private static final String GET = "net/minecraft/client/OptionInstance#get()Ljava/lang/Object;";

	/**
	 * Volatile so a value written by suppressDamageTilt on one thread is seen by the hook listener
	 * running on another.
	 */
	private volatile boolean suppress;

	/// Turns suppression of the damage-tilt roll on or off.
	@Override
	public void suppressDamageTilt(boolean suppress) {
		this.suppress = suppress;
	}

	/// Describes the one damage-tilt read replaced with a mutable set of arguments.
	public HookSpec hook(String release) {
		// Releases starting with "26." take a CameraRenderState before the PoseStack; every other
		// release takes a PoseStack and a float, giving the descriptor
		// "(Lcom/mojang/blaze3d/vertex/PoseStack;F)V".
		var args = release.startsWith("26.") ? STATE + POSE : POSE + "F";
		// The listener writes a boxed Double because callback casts slot 0 back to Double, so any
		// other type left there would throw ClassCastException at the patched site.
		return new HookSpec(
				EVENT,
				"net/minecraft/client/renderer/GameRenderer#bobHurt(" + args + ")V",
				HookSpec.Site.DAMAGE_STRENGTH,
				1,
				List.of(),
				false,
				(events, values) -> { if (suppress) values[0] = 0d; });
	}

	static Predicate<AbstractInsnNode> strengthRead(HookSpec spec, NameResolver names) {
		// The state-based signature reads the strength as a double field of OptionsRenderState, so
		// the site is a plain GETFIELD of that resolved field with descriptor D.
		if (spec.methodSymbol().contains(STATE)) {
			var owner = names.owner(FIELD);
			var name = names.memberName(FIELD);
			return insn -> insn instanceof FieldInsnNode f
					&& f.getOpcode() == Opcodes.GETFIELD && f.owner.equals(owner)
					&& f.name.equals(name) && f.desc.equals("D");
		}
		// Otherwise the strength comes from Options.damageTiltStrength().get(), cast to Double and
		// unboxed; the predicate matches the final doubleValue call and walks backwards through
		// the cast, the getter and the option call, so the matched node is the one whose double
		// callback replaces.
		var option = virtualCall(names, OPTION);
		var get = virtualCall(names, GET);
		return insn -> {
			if (!(insn instanceof MethodInsnNode m
					&& m.getOpcode() == Opcodes.INVOKEVIRTUAL && m.owner.equals("java/lang/Double")
					&& m.name.equals("doubleValue") && m.desc.equals("()D"))) return false;
			var prev = HookPatch.precedingInstruction(m);
			if (!(prev instanceof TypeInsnNode cast && cast.getOpcode() == Opcodes.CHECKCAST
					&& cast.desc.equals("java/lang/Double"))) return false;
			prev = HookPatch.precedingInstruction(cast);
			if (!(prev instanceof MethodInsnNode getter && get.test(getter))) return false;
			return option.test(HookPatch.precedingInstruction(getter));
		};
	}

	/**
	 * Owner, name and descriptor are resolved once, outside the returned predicate, so testing
	 * each instruction costs only string comparisons.
	 */
	private static Predicate<AbstractInsnNode> virtualCall(NameResolver names, String symbol) {
		var owner = names.owner(symbol);
		var name = names.memberName(symbol);
		var desc = names.descriptor(symbol);
		return insn -> insn instanceof MethodInsnNode m && m.getOpcode() == Opcodes.INVOKEVIRTUAL
				&& m.owner.equals(owner) && m.name.equals(name) && m.desc.equals(desc);
	}

	/// Sends mutable strength to one listener and replaces the read with the listener's current value.
	static InsnList callback(String session) {
		var code = new MethodNode();
		var out = new InstructionAdapter(code);
		var object = Type.getType(Object.class);
		out.aconst(session);
		out.aconst(EVENT);
		// On entry the stack holds the strength double; dup2X2 then pop2 move the two strings
		// beneath it, leaving session, id, double.
		out.dup2X2();
		out.pop2();
		out.invokestatic("java/lang/Double", "valueOf", "(D)Ljava/lang/Double;", false);
		out.iconst(1);
		out.newarray(object);
		// dupX1, swap, iconst 0 and swap turn the stack into session, id, array, array, 0, boxed
		// strength, so the store fills slot 0 and leaves one array above the strings.
		out.dupX1();
		out.swap();
		out.iconst(0);
		out.swap();
		out.astore(object);
		// dupX2 keeps a copy of the array below the observe arguments so slot 0 can be read back
		// after the listeners run; the result is 0.0 while suppressed, otherwise whatever the
		// listener left, starting as the original strength.
		out.dupX2();
		out.invokestatic(EventBridge.NAME, "observe", EventBridge.OBSERVE, false);
		out.iconst(0);
		out.aload(object);
		out.checkcast(Type.getType(Double.class));
		out.invokevirtual("java/lang/Double", "doubleValue", "()D", false);
		return code.instructions;
	}
}
