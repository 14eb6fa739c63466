/*
 * Binds client-state members and contributes hooks that count frames, rewrite the world FOV, scale
 * mouse turn sensitivity, swallow scroll and reset zoom on screen changes. The zoom Policy is
 * reset, and held input is cleared through clearHeld, whenever the level, the eligible player or
 * the screen changes. The optional ModernWorldFov is attached after construction by bindFov and is
 * applied before the policy in the world hook. available also demands hook ids that hooks() does
 * not produce.
 */
package neutron.adapter.common.visual;

import java.lang.invoke.MethodHandle;
import java.util.List;
import java.util.function.Supplier;

import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.events.HookSpec;
import neutron.spi.HookInstaller;
import neutron.spi.Host;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.CameraZoomAccess;

/** Binds the vanilla zoom hooks and tracks focus, level and frame ticks for the zoom policy. */
public final class ModernZoom implements CameraZoomAccess {
	private static final String CLIENT = "net/minecraft/client/";
	private static final String MC = CLIENT + "Minecraft#", RENDERER = CLIENT + "renderer/GameRenderer#";
	private static final String MOUSE = CLIENT + "MouseHandler#";
	private static final List<String> REQUIRED = List.of("zoom-frame", "zoom-world", "zoom-scroll",
		"zoom-turn", "zoom-screen", "window-focus", "level-change", "key", "pointer", "tick");

	private final Object client;
	private final Supplier<Object> player;
	private final Runnable clearHeld, refreshWindow;
	private final MethodHandle scope, panorama, overlay, focused, screen, level;
	/**
	 * Set on every runTick entry and passed to worldDegrees, so the policy can pace zoom by frame
	 * count and wall time.
	 */
	private long frame, nanos;
	/**
	 * Last observed level and eligible player, compared by reference to detect changes.
	 */
	private Object lastPlayer, lastLevel;
	private Policy policy;
	private ModernWorldFov fov;

	public ModernWorldFov fov() {
		return fov;
	}

	/**
	 * Leaves fov null if FOV members fail to resolve; it uses client, so it can only run after
	 * bind succeeds.
	 */
	public void bindFov(Host host, MemberBindings bindings, List<HookSpec> specs) {
		fov = ModernWorldFov.bind(host, bindings, client, specs);
	}

	private ModernZoom(MemberBindings bindings, Object client, Supplier<Object> player,
		Runnable clearHeld, Runnable refreshWindow) {
		this.client = client;
		this.player = player;
		this.clearHeld = clearHeld;
		this.refreshWindow = refreshWindow;
		scope = bindings.bind("net/minecraft/world/entity/player/Player#isScoping()Z", MemberBindings.Kind.VIRTUAL);
		panorama = bindings.bind(RENDERER + "isPanoramicMode()Z", MemberBindings.Kind.VIRTUAL);
		overlay = bindings.bind(MC + "getOverlay()Lnet/minecraft/client/gui/screens/Overlay;", MemberBindings.Kind.VIRTUAL);
		focused = bindings.bind(MC + "isWindowActive()Z", MemberBindings.Kind.VIRTUAL);
		screen = bindings.bind(MC + "screen", MemberBindings.Kind.GET);
		level = bindings.bind(MC + "level", MemberBindings.Kind.GET);
	}

	/** All members are bound before any hook spec may become executable. */
	public static ModernZoom bind(Host host, MemberBindings bindings, Object client,
		Supplier<Object> player, Runnable clearHeld, Runnable refreshWindow,
		List<HookSpec> specs) {
		try {
			var zoom = new ModernZoom(bindings, client, player, clearHeld, refreshWindow);
			// Release "1.20.1" selects the older renderLevel and turnPlayer signatures and the
			// double-valued world site; the 26.x releases take ZoomPatch26's sites.
			specs.addAll(zoom.hooks(host.releaseId().equals("1.20.1"), host.releaseId().startsWith("26.")));
			return zoom;
		} catch (UnresolvedSymbolException e) {
			host.log("Zoom unavailable", e);
			return null;
		}
	}

	private List<HookSpec> hooks(boolean bridge, boolean late) {
		return List.of(
			new HookSpec("zoom-frame", MC + "runTick(Z)V", HookSpec.Site.ENTRY, 1, List.of(), false, (e, a) -> {
				frame++;
				nanos = System.nanoTime();
			}),
			new HookSpec("zoom-world", RENDERER + (bridge
					? "renderLevel(FJLcom/mojang/blaze3d/vertex/PoseStack;)V"
					: "renderLevel(Lnet/minecraft/client/DeltaTracker;)V"),
				late ? HookSpec.Site.ZOOM_WORLD_26 : bridge ? HookSpec.Site.ZOOM_WORLD_DOUBLE : HookSpec.Site.ZOOM_WORLD_FLOAT,
				1, List.of(), false,
				(e, a) -> {
					// Does nothing when neither a policy nor an enabled FOV sampler exists, or
					// when the renderer at index 1 is in panoramic mode.
					if (policy == null && (fov == null || !fov.enabled()) || (boolean) read(panorama, a[1])) return;
					var original = (double) a[0];
					// The world FOV rewrite runs first, and the zoom policy then scales that
					// result rather than the raw angle.
					if (fov != null) original = fov.degrees(original, a[1]);
					a[0] = policy == null ? original : policy.worldDegrees(original, frame, nanos);
				}),
			new HookSpec("zoom-turn", MOUSE + (bridge ? "turnPlayer()V" : "turnPlayer(D)V"),
				late ? HookSpec.Site.ZOOM_TURN_26 : HookSpec.Site.ZOOM_TURN, 1, List.of(), false, (e, a) -> {
					if (policy != null) a[0] = policy.sensitivity((double) a[0]);
				}),
			new HookSpec("zoom-scroll", MOUSE + "onScroll(JDD)V", late ? HookSpec.Site.ZOOM_SCROLL_26 : HookSpec.Site.ZOOM_SCROLL,
				1, List.of(), false, (e, a) -> {
				// Zeroing the vertical delta keeps vanilla scroll handling from acting on input
				// the policy has used for zoom.
				if (policy != null && policy.consumeVertical((double) a[0])) a[0] = 0D;
			}),
			new HookSpec("zoom-screen", MC + "setScreen(Lnet/minecraft/client/gui/screens/Screen;)V",
				HookSpec.Site.ENTRY, 1, List.of(), false, (e, a) -> invalidate()));
	}

	public boolean available(HookInstaller hooks) {
		return REQUIRED.stream().allMatch(hooks::active);
	}

	public void beforeInput() {
		if (policy != null) refreshPlayer();
	}

	private void refreshPlayer() {
		var threadLevel = read(level, client);
		var candidate = player.get();
		// The player counts as absent while the window is unfocused, a screen or overlay is shown,
		// or the player is scoping.
		if (candidate != null && (!(boolean) read(focused, client) || read(screen, client) != null
			|| read(overlay, client) != null || (boolean) read(scope, candidate))) candidate = null;
		if (threadLevel != lastLevel || candidate != lastPlayer) {
			lastLevel = threadLevel;
			lastPlayer = candidate;
			invalidate();
		}
	}

	public void resetPolicy() {
		if (policy != null) policy.reset();
	}

	private void invalidate() {
		if (policy != null) {
			clearHeld.run();
			policy.reset();
		}
	}

	/**
	 * Yields null when no level is loaded, even if a player was recorded.
	 */
	public Object inputContext() {
		refreshWindow.run();
		refreshPlayer();
		return lastLevel == null ? null : lastPlayer;
	}

	public void setPolicy(Policy next) {
		if (policy != null) policy.reset();
		// The level and player baseline is taken before assignment, so the incoming policy is not
		// reset on its first input check; any invalidation here hits the outgoing policy.
		if (next != null) refreshPlayer();
		policy = next;
	}

	/**
	 * Unchecked throwables propagate unchanged, and checked ones are wrapped in
	 * IllegalStateException.
	 */
	private static Object read(MethodHandle handle, Object receiver) {
		try {
			return handle.invoke(receiver);
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Throwable e) {
			throw new IllegalStateException(e);
		}
	}
}
