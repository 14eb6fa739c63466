/*
 * Resolves the game's camera, option, ability, movement-attribute and item members through
 * MemberBindings and adds a FOV_SAMPLE hook on tickFov, so each sampled FOV tick reaches the
 * installed Policy. bind chooses member names and descriptors from the host's release id, and
 * returns null when any symbol fails to resolve; in that case no hook spec is added. sample feeds
 * the policy movement ratios, modifier bonuses, the flying flag and bow draw ticks. degrees lets
 * the policy rewrite the rendered angle and is reached only through ModernZoom's zoom-world hook.
 * Both read the volatile policy once into a local, so a concurrent setPolicy cannot swap it
 * halfway through a call.
 */
package neutron.adapter.common.visual;

import static neutron.adapter.common.binding.MemberBindings.call;

import java.lang.invoke.MethodHandle;
import java.util.List;
import java.util.UUID;

import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.events.HookSpec;
import neutron.spi.HookInstaller;
import neutron.spi.Host;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.WorldFovAccess;

/** Samples vanilla FOV modifiers and hands them to the world FOV policy. */
public final class ModernWorldFov implements WorldFovAccess {
	private static final String C = "net/minecraft/client/";
	private static final String MC = C + "Minecraft#", OPTION = "()Lnet/minecraft/client/OptionInstance;";
	private static final String PLAYER = "net/minecraft/world/entity/player/";
	private static final String LIVING = "net/minecraft/world/entity/LivingEntity#", ATTR = "net/minecraft/world/entity/ai/attributes/";
	/**
	 * options and the attribute keys and modifier ids are read once at construction; bow is later
	 * compared by reference against the item in use.
	 */
	private final Object minecraft, options, movement, bow, sprint, speed, slow;
	private final MethodHandle camera, scoped, prior, base, get, abilities, walk, flying, instance, attribute, neutral, modifier, amount, stack, item, ticks, tracker, fraction, cameraFraction;
	private final Class<?> playerType;
	private volatile Policy policy;

	private ModernWorldFov(MemberBindings b, Object minecraft, String sample, boolean legacy, boolean early) {
		this.minecraft = minecraft;
		options = call(b.bind(MC + "options", MemberBindings.Kind.GET), minecraft);
		camera = b.bind(MC + "getCameraEntity()Lnet/minecraft/world/entity/Entity;", MemberBindings.Kind.VIRTUAL);
		playerType = b.type(C + "player/AbstractClientPlayer");
		scoped = b.bind(PLAYER + "Player#isScoping()Z", MemberBindings.Kind.VIRTUAL);
		// Reads the pre-hook FOV modifier field from the sampled class (Camera or GameRenderer);
		// the field name depends on legacy.
		prior = b.bind(sample + (legacy ? "fov" : "fovModifier"), MemberBindings.Kind.GET);
		base = b.bind(C + "Options#fov()Lnet/minecraft/client/OptionInstance;", MemberBindings.Kind.VIRTUAL);
		get = b.bind("net/minecraft/client/OptionInstance#get()Ljava/lang/Object;", MemberBindings.Kind.VIRTUAL);
		abilities = b.bind(PLAYER + "Player#getAbilities()Lnet/minecraft/world/entity/player/Abilities;", MemberBindings.Kind.VIRTUAL);
		walk = b.bind(PLAYER + "Abilities#getWalkingSpeed()F", MemberBindings.Kind.VIRTUAL);
		flying = b.bind(PLAYER + "Abilities#flying", MemberBindings.Kind.GET);
		// The attribute parameter type switches between Attribute and Holder, so the three
		// LivingEntity attribute descriptors below resolve under either signature.
		var attrType = legacy ? "L" + ATTR + "Attribute;" : "Lnet/minecraft/core/Holder;";
		movement = call(b.bind(ATTR + "Attributes#MOVEMENT_SPEED", MemberBindings.Kind.GET_STATIC));
		attribute = b.bind(LIVING + "getAttributeValue(" + attrType + ")D", MemberBindings.Kind.VIRTUAL);
		neutral = b.bind(LIVING + "getAttributeBaseValue(" + attrType + ")D", MemberBindings.Kind.VIRTUAL);
		instance = b.bind(LIVING + "getAttribute(" + attrType + ")Lnet/minecraft/world/entity/ai/attributes/AttributeInstance;", MemberBindings.Kind.VIRTUAL);
		// early is true for legacy and for "1.21.4", picking ResourceLocation instead of
		// Identifier as the modifier key type.
		var key = early ? "net/minecraft/resources/ResourceLocation" : "net/minecraft/resources/Identifier";
		var uuid = legacy ? "Ljava/util/UUID;" : "L" + key + ";";
		modifier = b.bind(ATTR + "AttributeInstance#getModifier(" + uuid + ")Lnet/minecraft/world/entity/ai/attributes/AttributeModifier;", MemberBindings.Kind.VIRTUAL);
		amount = b.bind(ATTR + "AttributeModifier#" + (legacy ? "getAmount" : "amount") + "()D", MemberBindings.Kind.VIRTUAL);
		sprint = call(b.bind(LIVING + (legacy ? "SPEED_MODIFIER_SPRINTING_UUID" : "SPRINTING_MODIFIER_ID"), MemberBindings.Kind.GET_STATIC));
		// Legacy modifiers are looked up by fixed UUID constants; otherwise the keys are built
		// with withDefaultNamespace from the given paths.
		if (legacy) {
			speed = UUID.fromString("91aeaa56-376b-4498-935b-2f7f68070635");
			slow = UUID.fromString("7107de5e-7ce8-4030-940e-514c1f160890");
		} else {
			var id = b.bind(key + "#withDefaultNamespace(Ljava/lang/String;)" + uuid, MemberBindings.Kind.STATIC);
			speed = call(id, "effect.speed");
			slow = call(id, "effect.slowness");
		}
		stack = b.bind(LIVING + "getUseItem()Lnet/minecraft/world/item/ItemStack;", MemberBindings.Kind.VIRTUAL);
		item = b.bind("net/minecraft/world/item/ItemStack#getItem()Lnet/minecraft/world/item/Item;", MemberBindings.Kind.VIRTUAL);
		bow = call(b.bind("net/minecraft/world/item/Items#BOW", MemberBindings.Kind.GET_STATIC));
		ticks = b.bind(LIVING + "getTicksUsingItem()I", MemberBindings.Kind.VIRTUAL);
		// Without a delta tracker (legacy), fraction binds Minecraft#getDeltaFrameTime and is
		// called on minecraft directly.
		tracker = legacy ? null : b.bind(C + "Minecraft#getDeltaTracker()Lnet/minecraft/client/DeltaTracker;", MemberBindings.Kind.VIRTUAL);
		// Exactly one of cameraFraction and fraction is non-null: the Camera sample uses the
		// camera's own partial-tick getter.
		cameraFraction = sample.equals(C + "Camera#")
			? b.bind(sample + "getCameraEntityPartialTicks(Lnet/minecraft/client/DeltaTracker;)F", MemberBindings.Kind.VIRTUAL)
			: null;
		fraction = cameraFraction != null ? null : b.bind(
			legacy ? C + "Minecraft#getDeltaFrameTime()F" : C + "DeltaTracker#getGameTimeDeltaPartialTick(Z)F",
			MemberBindings.Kind.VIRTUAL);
	}

	static ModernWorldFov bind(Host host, MemberBindings b, Object minecraft, List<HookSpec> specs) {
		var version = host.releaseId();
		// Releases starting with "26." sample FOV on Camera; all others on GameRenderer.
		var sample = C + (version.startsWith("26.") ? "Camera#" : "renderer/GameRenderer#");
		try {
			var legacy = version.equals("1.20.1");
			var fov = new ModernWorldFov(b, minecraft, sample, legacy, legacy || version.equals("1.21.4"));
			// The hook passes the number at index 0 as delta and the object at index 1 as the
			// instance whose FOV modifier field is read.
			specs.add(new HookSpec("world-fov-sample", sample + "tickFov()V", HookSpec.Site.FOV_SAMPLE, 1,
				List.of(), false, (e, a) -> fov.sample(a[1], ((Number) a[0]).floatValue())));
			return fov;
		} catch (UnresolvedSymbolException e) {
			host.log("FOV unavailable", e);
			return null;
		}
	}

	/**
	 * Both hooks are required because degrees is only reached from the zoom-world hook.
	 */
	public boolean available(HookInstaller hooks) {
		return hooks.active("world-fov-sample") && hooks.active("zoom-world");
	}

	/**
	 * Yields 0 when the player has no movement attribute instance or no modifier with that id;
	 * otherwise it yields the modifier's amount.
	 */
	private double bonus(Object attributes, Object id) {
		var value = attributes == null ? null : call(modifier, attributes, id);
		return value == null ? 0 : (double) call(amount, value);
	}

	private void sample(Object prior, float delta) {
		var active = policy;
		if (active == null) return;
		var player = call(camera, minecraft);
		// A non-player camera or a scoping player gets a neutral sample: null player, unit
		// factors, zero bonuses, not flying, no draw.
		if (!playerType.isInstance(player) || (boolean) call(scoped, player)) {
			active.sample(null, 1, 1, 1, 1, 0, 0, 0, false, 0);
			return;
		}
		var deck = call(abilities, player);
		var walking = (float) call(walk, deck);
		var drawn = call(item, call(stack, player)) == bow ? (int) call(ticks, player) : 0;
		var attributes = call(instance, player, movement);
		// Speed factors divide the attribute value and its base value by walking speed, e.g. 0.13
		// / 0.1 = 1.3; a walking speed of 0 or less falls back to 1.
		active.sample(player, delta, (float) call(this.prior, prior), walking > 0
				? (double) call(attribute, player, movement) / walking
				: 1, walking > 0
				? (double) call(neutral, player, movement) / walking
				: 1, bonus(attributes, sprint), bonus(attributes, speed), bonus(attributes, slow),
			(boolean) call(flying, deck), drawn);
	}

	boolean enabled() {
		return policy != null;
	}

	double degrees(double original, Object renderer) {
		var active = policy;
		if (active == null) return original;
		var player = call(camera, minecraft);
		// Unlike sample, a non-player camera still goes to the policy here; only a scoping client
		// player keeps the vanilla angle.
		if (playerType.isInstance(player) && (boolean) call(scoped, player)) return original;
		var progress = tracker == null
			? (float) call(fraction, minecraft)
			: (float) (cameraFraction == null
				? call(fraction, call(tracker, minecraft), true)
				: call(cameraFraction, renderer, call(tracker, minecraft)));
		// The base FOV option value is unboxed through an int cast after OptionInstance#get.
		return active.degrees(player, (float) original, (int) call(get, call(base, options)), progress);
	}

	public void setPolicy(Policy policy) {
		this.policy = policy;
	}
}
