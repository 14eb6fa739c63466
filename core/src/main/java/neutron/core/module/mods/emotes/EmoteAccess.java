/*
 * Adapts the game client to the emote module through reflection. The constructor resolves every
 * class, field and method once from the active name mappings, and the methods afterwards only read
 * or invoke those handles. capture decides whether an emote may start and records where it
 * started. pose applies the sampled pose from the local or a remote player's playback to a biped
 * model, and movementKey tells whether a key code is bound to movement.
 */
package neutron.core.module.mods.emotes;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.function.Predicate;

import neutron.core.game.GameAccessImpl;
import neutron.core.game.RenderAccess;
import neutron.core.mapping.Mappings;
import neutron.core.portable.emotes.EmotePlayback;

/**
 * Cached game access for {@link EmotesModule}.
 */
public final class EmoteAccess implements EmotesModule.Context {

	/** Identifies remote players that are safe to resolve and pose. */
	private final Predicate<Object> visibleRemote;
	/**
	 * Throws if any mapped member is missing, so an instance is either complete or never created.
	 */
	public EmoteAccess(GameAccessImpl game, Predicate<Object> visibleRemote) throws ReflectiveOperationException {
		this.visibleRemote = visibleRemote;
		mc         = game.visualMinecraft();
		camera     = game.renderAccess().new Freelook();
		Class<?> client = mc.getClass();
		ClassLoader loader = client.getClassLoader();
		Mappings ns = game.visualMappings();
		actorType  = Mappings.GameClass.ABSTRACT_CLIENT_PLAYER.resolve(ns, loader);

		player     = client.getField(Mappings.Member.PLAYER.in(ns));
		world      = client.getField(Mappings.Member.WORLD.in(ns));
		settings   = client.getField(Mappings.Member.SETTINGS.in(ns));
		session    = client.getMethod(Mappings.Member.GET_SESSION.in(ns));
		uuid       = actorType.getMethod(Mappings.Member.GET_UNIQUE_ID.in(ns));
		sleeping   = actorType.getMethod(Mappings.Member.IS_SLEEPING.in(ns));
		health     = actorType.getMethod(Mappings.Member.ENTITY_HEALTH.in(ns));
		spectator  = actorType.getMethod(Mappings.Member.IS_SPECTATOR.in(ns));

		Class<?> entity = Mappings.GameClass.ENTITY.resolve(ns, loader);
		dead       = entity.getField(Mappings.Member.ENTITY_DEAD.in(ns));
		riding     = entity.getField(Mappings.Member.RIDING.in(ns));
		x          = entity.getField(Mappings.Member.POS_X.in(ns));
		y          = entity.getField(Mappings.Member.POS_Y.in(ns));
		z          = entity.getField(Mappings.Member.POS_Z.in(ns));

		model = new EmoteModel(loader, ns);

		// The movement array already exists here, because field initializers run before the
		// constructor body. Its order is forward, back, left, right, jump.
		Mappings.Member[] movementNames = {
			Mappings.Member.EMOTE_FORWARD, Mappings.Member.EMOTE_BACK,
			Mappings.Member.EMOTE_LEFT,    Mappings.Member.EMOTE_RIGHT,
			Mappings.Member.EMOTE_JUMP
		};
		for (int i = 0; i < movementNames.length; i++) {
			movement[i] = settings.getType().getField(movementNames[i].in(ns));
		}
		// Both key fields are found on the declared type of the first binding and then read from
		// all five bindings. setAccessible is needed because getDeclaredField can return
		// non-public fields.
		pressed = movement[0].getType().getDeclaredField(Mappings.Member.KEY_PRESSED.in(ns));
		pressed.setAccessible(true);
		code    = movement[0].getType().getDeclaredField(Mappings.Member.KEY_CODE.in(ns));
		code.setAccessible(true);
	}

	// reflected game access

	private final Object mc;
	private final RenderAccess.Freelook camera;
	private final Class<?> actorType;

	private final Field player, world, x, y, z, riding, dead, settings;
	private final Field pressed;
	private final Method session, uuid, health, sleeping, spectator;

	private final EmoteModel model;

	// game keys

	private final Field   code;
	private final Field[] movement = new Field[5];

	/**
	 * True while any of the five movement bindings is held down.
	 */
	private boolean moving() throws IllegalAccessException {
		Object options = settings.get(mc);
		for (Field binding : movement) {
			if (pressed.getBoolean(binding.get(options))) return true; // keyDown state
		}
		return false;
	}

	/**
	 * Whether the actor is a living, awake, non-spectating client player.
	 */
	private boolean available(Object actor) throws ReflectiveOperationException {
		// The instance check comes first, so a null or non-player actor returns false before any
		// reflective call is made on it.
		return actorType.isInstance(actor)
			&& !dead.getBoolean(actor)
			&& (Float) health.invoke(actor) > 0
			&& !(Boolean) sleeping.invoke(actor)
			&& !(Boolean) spectator.invoke(actor);
	}

	// service implementations

	@Override
	public EmoteOrigin capture(boolean firstPerson) throws ReflectiveOperationException {
		// Returns null for a null, dead, sleeping or spectating actor, or while a movement key is
		// held.
		Object actor = firstPerson ? player.get(mc) : camera.focusedPlayer();
		if (!available(actor) || moving()) return null;
		return new EmoteOrigin(actor, world.get(mc), session.invoke(mc), riding.get(actor),
			x.getDouble(actor), y.getDouble(actor), z.getDouble(actor));
	}

	@Override
	public void refreshTerrain() {
		camera.refreshTerrain();
	}

	@Override
	public void pose(Object biped, Object actor, EmotePlayback playback, long nanos)
	throws ReflectiveOperationException {
		if (!actorType.isInstance(actor)) return;
		EmotePlayback active;
		// The local player uses the given playback. Other players need a resolver and must pass
		// visibleRemote, and their playback is looked up by UUID.
		if (actor == player.get(mc)) active = playback;
		else if (!EmoteEvents.hasResolver() || !visibleRemote.test(actor)) return;
		else active = EmoteEvents.resolve((UUID)uuid.invoke(actor));
		if (active == null || !active.active(nanos) || !available(actor)) return;
		// Legs are skipped while riding, and the emote is sampled at the time elapsed since its
		// start.
		model.pose(biped, riding.get(actor) != null, active.emote.sample(nanos - active.startNanos));
	}

	@Override
	public boolean movementKey(int code) throws IllegalAccessException {
		// True when code equals the key code of any movement binding.
		Object options = settings.get(mc);
		for (Field binding : movement) {
			if (this.code.getInt(binding.get(options)) == code) return true;
		}
		return false;
	}
}
