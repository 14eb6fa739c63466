/*
 * Scales the player's flight speed by one shared multiplier through two patched sites, one in
 * Player.getFlyingSpeed and one in LocalPlayer.aiStep. bind resolves the game members, builds the
 * eligibility predicate and appends both hook specs. callback emits code that sends local 0 and a
 * starting factor of one to the relay, then multiplies the float on the stack by whatever the
 * listener leaves. Each spec's listener writes the multiplier only when it differs from one and
 * the player passes the predicate.
 */
package neutron.adapter.common.events;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import neutron.adapter.common.binding.MemberBindings;
import neutron.shaded.asm.Type;
import neutron.shaded.asm.commons.InstructionAdapter;
import neutron.shaded.asm.tree.InsnList;
import neutron.shaded.asm.tree.MethodNode;
import neutron.spi.HookInstaller;
import neutron.spi.Host;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.FlyBoostAccess;

/// The whole Fly Boost seam: two flight-speed hooks sharing one multiplier, applied only
/// to the local creative player while flying.
public final class FlyBoost implements FlyBoostAccess {
	private static final String PLAYER = "net/minecraft/world/entity/player/Player#";
	private static final String ABILITIES = "net/minecraft/world/entity/player/Abilities";
	/// The abilities' base flying speed.
	static final String SPEED = ABILITIES + "#getFlyingSpeed()F";

	private final Predicate<Object> eligible;
	/**
	 * Volatile so a multiplier set by flightMultiplier is seen by listeners on other threads; the
	 * value 1 means no change.
	 */
	private volatile float multiplier = 1f;

	FlyBoost(Predicate<Object> eligible) {
		this.eligible = eligible;
	}

	/// Binds the eligibility checks and adds both hooks to specs; returns null when a symbol is missing.
	static FlyBoost bind(Host host, MemberBindings members, Object client, BooleanSupplier gameplay,
			List<HookSpec> specs) {
		// Every member is bound before specs is touched, so a failed bind leaves the list
		// unchanged.
		try {
			var local = members.bind("net/minecraft/client/Minecraft#player", MemberBindings.Kind.GET);
			var creative = members.bind(PLAYER + "isCreative()Z", MemberBindings.Kind.VIRTUAL);
			var passenger = members.bind("net/minecraft/world/entity/Entity#isPassenger()Z",
					MemberBindings.Kind.VIRTUAL);
			var abilities = members.bind(PLAYER + "getAbilities()L" + ABILITIES + ";",
					MemberBindings.Kind.VIRTUAL);
			var mayFly = members.bind(ABILITIES + "#mayfly", MemberBindings.Kind.GET);
			var flying = members.bind(ABILITIES + "#flying", MemberBindings.Kind.GET);
			var policy = new FlyBoost(player -> {
				try {
					// The player must be the very object the client holds as its local player
					// (identity, not equals), gameplay must be running, and the player must be
					// creative and not riding; then both mayfly and flying must be set on its
					// abilities.
					if (player != local.invoke(client) || !gameplay.getAsBoolean()
							|| !(boolean) creative.invoke(player)
							|| (boolean) passenger.invoke(player)) {
						return false;
					}
					Object current = abilities.invoke(player);
					return (boolean) mayFly.invoke(current) && (boolean) flying.invoke(current);
				} catch (Throwable cause) {
					// Predicate.test cannot throw checked exceptions, so reflective failures
					// surface as unchecked ones.
					throw new IllegalStateException(cause);
				}
			});
			specs.addAll(policy.hooks());
			return policy;
		} catch (UnresolvedSymbolException failure) {
			// Both hooks are required, so one missing symbol disables the complete feature.
			host.log("Fly Boost unavailable", failure);
			return null;
		}
	}

	List<HookSpec> hooks() {
		return List.of(
				hook("fly-boost-horizontal", PLAYER + "getFlyingSpeed()F", 2),
				hook("fly-boost-vertical", "net/minecraft/client/player/LocalPlayer#aiStep()V", 1));
	}

	private HookSpec hook(String id, String target, int count) {
		return new HookSpec(id, target, HookSpec.Site.FLIGHT_SPEED, count, java.util.List.of(-1), false,
				(events, args) -> {
					// Read once so the comparison and the write use the same value even if
					// flightMultiplier runs concurrently; skipping at 1 also avoids the reflective
					// eligibility calls.
					var factor = multiplier;
					// The factor is boxed to Float, matching the cast in callback; for example, a
					// base speed of 0.05 with factor 2 becomes 0.1.
					if (factor != 1f && eligible.test(args[0])) args[1] = factor;
				});
	}

	/// Available only when both hooks are active.
	@Override public boolean available(HookInstaller installer) {
		return installer.active("fly-boost-horizontal") && installer.active("fly-boost-vertical");
	}

	/// Sets the multiplier applied by the hook callbacks.
	@Override
	public void flightMultiplier(float multiplier) {
		this.multiplier = multiplier;
	}

	/// Multiplies the float on the operand stack by the factor the listener leaves in the second
	/// argument slot, which starts at one; the first slot passes local 0 as the player.
	static InsnList callback(String session, String id) {
		var code = new MethodNode();
		var out = new InstructionAdapter(code);
		var object = Type.getType(Object.class);
		out.aconst(session);
		out.aconst(id);
		// Slot 0 gets local 0, the receiver of both patched instance methods, and slot 1 gets a
		// boxed 1.0.
		out.iconst(2);
		out.newarray(object);
		out.dup();
		out.iconst(0);
		out.load(0, object);
		out.astore(object);
		out.dup();
		out.iconst(1);
		out.fconst(1f);
		out.invokestatic("java/lang/Float", "valueOf", "(F)Ljava/lang/Float;", false);
		out.astore(object);
		// dupX2 keeps an array reference below session and id so slot 1 can be read after observe
		// returns, while the original float stays at the bottom for the multiply.
		out.dupX2();
		out.invokestatic(EventBridge.NAME, "observe", EventBridge.OBSERVE, false);
		out.iconst(1);
		out.aload(object);
		out.checkcast(Type.getType(Float.class));
		out.invokevirtual("java/lang/Float", "floatValue", "()F", false);
		out.mul(Type.FLOAT_TYPE);
		return code.instructions;
	}
}
