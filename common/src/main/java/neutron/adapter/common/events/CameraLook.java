/*
 * Steers the camera through installed hooks: it can force a third-person view, replace the yaw and
 * pitch used to align the camera, and route mouse turning through a handler. A session exists only
 * while a world is loaded, the window is focused and no screen is open. focusedSession tracks this
 * and resets orbit and snap state whenever the world or player changes. The hook callbacks read
 * the fields set by setOrbit, front and setTurnHandler, and the perspective and turn hooks also
 * check the call stack.
 */
package neutron.adapter.common.events;

import java.lang.invoke.MethodHandle;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.HookInstaller;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.FrontViewAccess;
import neutron.spi.port.OrbitCameraAccess;

public final class CameraLook implements FrontViewAccess, OrbitCameraAccess {
	static final String CLIENT = "net/minecraft/client/";
	static final String ENTITY = "net/minecraft/world/entity/Entity#";
	static final String MODE = CLIENT + "Options#getCameraType()L" + CLIENT + "CameraType;";

	private final Supplier<Object> player, level;
	private final BooleanSupplier screenOpen;
	private final Object client, rear, front;
	private final MethodHandle focused, yaw, pitch;
	private final String renderer, mouseOwner, mouseTurn, renderMethod, renderDescriptor;
	private final String updateMethod, updateDescriptor;
	private final boolean extraction;
	private final StackWalker stack = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
	private Object actor, world, token;
	private OrbitCameraAccess.TurnHandler handler;
	private boolean orbit, mirrored, snap;
	private float orbitYaw, orbitPitch;

	/**
	 * Names vary by release: 1.20.1 uses turnPlayer() and render(FJZ), 26.3 uses render(), and the
	 * rest use DeltaTracker forms. Update names resolve only on 26.x and stay null otherwise.
	 */
	private CameraLook(Host host, NameResolver names, MemberBindings members, Object client,
					   Supplier<Object> player, Supplier<Object> level, BooleanSupplier screenOpen) {
		this.client = client;
		this.player = player;
		this.level = level;
		this.focused = members.bind(CLIENT + "Minecraft#isWindowActive()Z", MemberBindings.Kind.VIRTUAL);
		this.screenOpen = screenOpen;
		this.yaw = members.bind(ENTITY + "getYRot()F", MemberBindings.Kind.VIRTUAL);
		this.pitch = members.bind(ENTITY + "getXRot()F", MemberBindings.Kind.VIRTUAL);
		this.rear = MemberBindings.call(members.bind(CLIENT + "CameraType#THIRD_PERSON_BACK", MemberBindings.Kind.GET_STATIC));
		this.front = MemberBindings.call(members.bind(CLIENT + "CameraType#THIRD_PERSON_FRONT", MemberBindings.Kind.GET_STATIC));
		var release = host.releaseId();
		var mouse = CLIENT + "MouseHandler#turnPlayer(" + (release.equals("1.20.1") ? "" : "D") + ")V";
		this.mouseOwner = names.owner(mouse).replace('/', '.');
		this.mouseTurn = names.memberName(mouse);
		var render = CLIENT + "renderer/GameRenderer#render"
				+ (release.equals("1.20.1") ? "(FJZ)V" : release.equals("26.3") ? "()V" : "(Lnet/minecraft/client/DeltaTracker;Z)V");
		this.renderer = names.owner(render).replace('/', '.');
		this.renderMethod = names.memberName(render);
		this.renderDescriptor = names.descriptor(render);
		this.extraction = release.startsWith("26.");
		var update = cameraUpdate(release);
		this.updateMethod = update == null ? null : names.memberName(update);
		this.updateDescriptor = update == null ? null : names.descriptor(update);
	}

	/**
	 * Logs and returns null when any symbol fails to resolve; specs gains the hooks only after
	 * construction succeeds, so a failure leaves it unchanged.
	 */
	public static CameraLook bind(Host host, NameResolver names, MemberBindings members, Object client,
								  Supplier<Object> player, Supplier<Object> level, BooleanSupplier screenOpen,
								  List<HookSpec> specs) {
		try {
			var look = new CameraLook(host, names, members, client, player, level, screenOpen);
			specs.addAll(look.hooks(host.releaseId()));
			return look;
		} catch (UnresolvedSymbolException failure) {
			host.log("Camera look unavailable", failure);
			return null;
		}
	}

	/**
	 * 26.2 and 26.3 take only the DeltaTracker, other 26.x releases also take a boolean, and
	 * releases outside 26.x have no update method.
	 */
	static String cameraUpdate(String release) {
		if (!release.startsWith("26.")) return null;
		return CLIENT + "renderer/GameRenderer#update(Lnet/minecraft/client/DeltaTracker;"
				+ (release.equals("26.2") || release.equals("26.3") ? ")V" : "Z)V");
	}

	static String alignment(String release) {
		if (release.startsWith("26.")) return CLIENT + "Camera#alignWithEntity(F)V";
		var world = release.equals("1.21.11") ? "Level" : "BlockGetter";
		return CLIENT + "Camera#setup(Lnet/minecraft/world/level/" + world + ";Lnet/minecraft/world/entity/Entity;ZZF)V";
	}

	private List<HookSpec> hooks(String release) {
		var count = release.equals("1.20.1") ? 1 : 2;
		return List.of(
				new HookSpec("look-perspective", MODE, HookSpec.Site.LOOK_MODE, 1, List.of(), false, (events, args) -> {
					// Frames match the renderer's render method by name and descriptor, its update
					// method, or on 26.x any method named extract. Elsewhere updateMethod is null,
					// so that equals test is false. A front snap or a mirrored orbit selects the
					// front view; otherwise the rear view is used.
					if (activeView() && stack.walk(frames -> frames.anyMatch(f ->
							renderer.equals(f.getClassName())
									&& (renderMethod.equals(f.getMethodName()) && renderDescriptor.equals(f.getDescriptor())
											|| f.getMethodName().equals(updateMethod) && updateDescriptor.equals(f.getDescriptor())
											|| extraction && "extract".equals(f.getMethodName())))))
						args[0] = !snap && !mirrored ? rear : front;
				}),
				new HookSpec("look-yaw", alignment(release), HookSpec.Site.LOOK_YAW, count, List.of(), false, (events, args) -> {
					if (activeView() && orbit) args[0] = orbitYaw;
				}),
				new HookSpec("look-pitch", alignment(release), HookSpec.Site.LOOK_PITCH, count, List.of(), false, (events, args) -> {
					if (activeView() && orbit) args[0] = orbitPitch;
				}),
				new HookSpec("look-turn", ENTITY + "turn(DD)V", HookSpec.Site.LOOK_TURN, 1, List.of(), false, (events, args) -> {
					// Applies only to the current player, compared by identity, when called from
					// the mouse handler's turn method; each delta is scaled before the handler
					// sees it, so 10.0 becomes 1.5.
					if (handler != null && args[1] == player.get() && stack.walk(frames -> frames.anyMatch(f ->
							mouseOwner.equals(f.getClassName()) && mouseTurn.equals(f.getMethodName()))))
						args[0] = handler.turn((float) ((double) args[2] * 0.15), (float) ((double) args[3] * 0.15));
				}));
	}

	/**
	 * The early return skips the session check when nothing is active; otherwise focusedSession
	 * may clear orbit and snap, so both are read again.
	 */
	private boolean activeView() {
		if (!orbit && !snap) return false;
		focusedSession();
		return orbit || snap;
	}

	public boolean provides(Class<?> type, HookInstaller hooks) {
		if (type != FrontViewAccess.class && type != OrbitCameraAccess.class) return false;
		return hooks.active("look-perspective") && hooks.active("tick") && hooks.active("key")
				&& (type == FrontViewAccess.class || hooks.active("look-turn") && hooks.active("look-yaw") && hooks.active("look-pitch"));
	}

	/**
	 * The focus check runs only when a world exists. A new world or player, including losing focus
	 * or opening a screen, replaces the token with a fresh object or null and clears orbit and
	 * snap, so callers can compare tokens to detect a new session.
	 */
	public Object focusedSession() {
		var nextWorld = level.get();
		var nextActor = nextWorld != null && (boolean) MemberBindings.call(focused, client) && !screenOpen.getAsBoolean() ? player.get() : null;
		if (nextWorld != world || nextActor != actor) {
			world = nextWorld;
			actor = nextActor;
			token = actor == null ? null : new Object();
			snap = false;
			orbit = false;
		}
		return token;
	}

	public Object availableSession() {
		var current = focusedSession();
		return orbit ? null : current;
	}

	/**
	 * Reads from the actor captured by the last focusedSession, not from the player supplier.
	 */
	public float playerYaw() {
		return (float) MemberBindings.call(yaw, actor);
	}

	public float playerPitch() {
		return (float) MemberBindings.call(pitch, actor);
	}

	/**
	 * Does nothing without a session; starting an orbit cancels a front snap.
	 */
	public void setOrbit(float yaw, float pitch, boolean frontView) {
		if (focusedSession() == null) return;
		orbitYaw = yaw;
		orbitPitch = pitch;
		mirrored = frontView;
		snap = false;
		orbit = true;
	}

	public void clearOrbit() {
		orbit = false;
	}

	public void setTurnHandler(OrbitCameraAccess.TurnHandler next) {
		handler = next;
	}

	public void front(boolean held) {
		// Snaps only while held and while no orbit is running.
		snap = held && availableSession() != null;
	}
}
