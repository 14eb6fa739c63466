/*
 * Assembles one client session from a game wrapper, an input backend and release-specific
 * backends, and hands them out through the VersionAdapter accessors. The constructor builds
 * playback and badges first and passes both to the release backends. It then wires screen events,
 * the screen factory, and skin and particle hooks on top of the release's native hook installer.
 * Installing, restoring and closing all take one lock without waiting, so a lifecycle change
 * started while another is running fails at once. Work that touches game state goes to the client
 * thread through onClient, which runs it directly when the caller is already on that thread.
 */
package neutron.adapter.mc261.game;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import neutron.adapter.common.badges.ProviderBadges;
import neutron.adapter.common.cosmetics.WearableRuntime;
import neutron.adapter.common.input.ModernInput;
import neutron.adapter.common.replay.play.ModernPlayback;
import neutron.adapter.common.screen.ModernScreenFactory;
import neutron.adapter.common.skins.SkinLayerSession;
import neutron.adapter.common.visual.ParticleHooks;
import neutron.spi.ClientThread;
import neutron.spi.GameAccess;
import neutron.spi.HookInstaller;
import neutron.spi.Host;
import neutron.spi.InputBackend;
import neutron.spi.NameResolver;
import neutron.spi.RenderBackend;
import neutron.spi.ScreenFactory;
import neutron.spi.SessionEvents;
import neutron.spi.VersionAdapter;
import neutron.spi.port.AtlasAnimationAccess;
import neutron.spi.port.CtmAtlasAccess;
import neutron.spi.port.DynamicLightAccess;
import neutron.spi.port.FogControl;
import neutron.spi.port.G2mGlint;
import neutron.spi.port.G2mHitColor;
import neutron.spi.port.ItemAnimationAccess;
import neutron.spi.port.MobSizeAccess;
import neutron.spi.port.ParticleAdmission;
import neutron.spi.port.ParticleChangerAccess;
import neutron.spi.port.PotionFoilAccess;
import neutron.spi.port.RenderDetailsAccess;
import neutron.spi.port.ReplayPlayback;
import neutron.spi.port.SkinLayers;
import neutron.spi.port.SkyTimeAccess;
import neutron.spi.port.TabStyleAccess;
import neutron.spi.port.TerrainQuadAccess;
import neutron.spi.port.WeatherStyleAccess;
import neutron.spi.port.WorldColorAccess;

/** One live Minecraft 26.1 session assembled from version-scoped backends. */
public final class Mc261Session implements VersionAdapter {
	private final Mc261Game game;
	private final ModernPlayback playback;
	private final ProviderBadges badges;
	private final ModernInput input;
	private final ModernScreenFactory screens;
	private final ScreenEvents screenEvents;
	private final InputBackend controls;
	private final ReleaseBackends release;
	private final RenderBackend render;
	/**
	 * Only ever taken through tryLock in enterLifecycle, never by blocking; closing and closed are
	 * plain booleans that are read and written only while it is held.
	 */
	private final ReentrantLock lifecycle = new ReentrantLock();
	private final HookInstaller hooks;
	private final ParticleHooks particles;
	private final SkinLayerSession skins;
	/**
	 * Set as soon as close starts and never cleared, so install refuses to run from then on, even
	 * if close later throws.
	 */
	private boolean closing;
	/**
	 * Set only after every close step has succeeded, so a close that threw can be called again,
	 * while a second call after a successful close returns at once.
	 */
	private boolean closed;

	public Mc261Session(Host host, NameResolver names, Mc261Game game,
			ModernInput input, ReleaseBackends release) throws ReflectiveOperationException {
		this.game = game;
		playback = new ModernPlayback(host, game.minecraft(), game.clientThread(), names);
		// Playback and badges are bound into the release backends before render() and hooks() are
		// read from them.
		release.bindPlayback(playback);
		badges = new ProviderBadges(host, names, game.minecraft(), game.clientThread());
		release.bindBadges(badges);
		this.input = input;
		this.release = release;
		render = Objects.requireNonNull(release.render());
		// Bindings are passed as method references, so key and mouse codes are translated by the
		// input backend each time an event arrives.
		screenEvents = new ScreenEvents(game, input::keyboardBinding, input::mouseBinding, release);
		screens = new ModernScreenFactory(host.releaseId(), names, game.minecraft(), screenEvents);
		// This must follow the creation of screens, because the isCurrent predicate comes from the
		// factory while the factory itself was given screenEvents.
		screenEvents.bindScreens(game::currentScreen, screens::isCurrent);
		HookInstaller nativeHooks = Objects.requireNonNull(release.hooks());
		skins = new SkinLayerSession(nativeHooks, host, names, game.minecraft(), Mc261Session.class);
		particles = new ParticleHooks(host, names, skins);
		particles.tabPingFont(render, release::withFrame);
		// Wraps the native installer: it adds the screen-event ids to what nativeHooks reports,
		// and install and restore attach or detach particle and screen forwarding on the client
		// thread while holding the lifecycle lock.
		hooks = new HookInstaller() {
			@Override public void install(SessionEvents events) throws Exception {
				enterLifecycle();
				try {
					// Stops events from being attached to a session whose close has begun; the
					// flag is read under the lock.
					if (closing) throw new IllegalStateException("Session closing");
					onClient(game.clientThread(), () -> {
						particles.install(game.pingEvents(events));
						screenEvents.attach(events);
						return null;
					});
				} finally { lifecycle.unlock(); }
			}
			// An id counts as active if screen events provide it, which is only while they are
			// attached, or if the native installer reports it.
			@Override public boolean active(String id) {
				return screenEvents.provides(id) || nativeHooks.active(id);
			}
			@Override public String unavailableReason(String id) {
				return active(id) ? null : nativeHooks.unavailableReason(id);
			}
			// When close calls this, its own thread already holds the lock, so the reentrant
			// tryLock succeeds and the matching unlock leaves close's hold in place; detaching
			// runs in the reverse order of install.
			@Override public void restore() throws Exception {
				enterLifecycle();
				try {
					onClient(game.clientThread(), () -> {
						screenEvents.detach();
						particles.restore();
						return null;
					});
				} finally { lifecycle.unlock(); }
			}
		};
		controls = new InputBackend() {
			// Set before controls are enabled, so enabling is tried at most once; after a failed
			// try, later calls go straight to input.register.
			private boolean attempted;

			public boolean down(int binding) {
				return input.down(binding);
			}

			public String displayName(int binding) {
				return input.displayName(binding);
			}

			public AutoCloseable register(String label, int binding, IntSupplier configured,
					IntConsumer changed, Runnable pressed) throws Exception {
				if (!attempted) {
					attempted = true;
					try {
						input.enableControls(host, names, game.controlsInvalidator());
					} catch (Exception | LinkageError failure) {
						host.log("26.1 vanilla Controls unavailable", failure);
						throw new UnsupportedOperationException("Vanilla Controls unavailable", failure);
					}
				}
				return input.register(label, binding, configured, changed, pressed);
			}
		};
	}

	public GameAccess game() {
		return game;
	}

	public ClientThread clientThread() {
		return game.clientThread();
	}

	public InputBackend input() {
		return controls;
	}

	public ScreenFactory screens() {
		return screens;
	}

	public RenderBackend render() {
		return render;
	}

	public HookInstaller hooks() {
		return hooks;
	}

	/**
	 * Fixed ports are matched by class identity first; any other type falls through badges, then
	 * the game, then the release, and the first non-empty result wins, so a type none of them
	 * supplies yields Optional.empty().
	 */
	public <T> Optional<T> feature(Class<T> type) {
		if (type == SkinLayers.class) return skins.port().map(type::cast);
		if (type == ParticleAdmission.class) return particles.port().map(type::cast);
		if (type == ParticleChangerAccess.class) return particles.changer().map(type::cast);
		if (type == AtlasAnimationAccess.class) return particles.animations().map(type::cast);
		if (type == G2mHitColor.class) return particles.hitColor().map(type::cast);
		if (type == ItemAnimationAccess.class) return particles.itemAnimations().map(type::cast);
		if (type == PotionFoilAccess.class) return particles.potionFoil().map(type::cast);
		if (type == MobSizeAccess.class) return particles.mobSize().map(type::cast);
		if (type == G2mGlint.class) return particles.glint().map(type::cast);
		if (type == DynamicLightAccess.class) return particles.dynamicLights().map(type::cast);
		if (type == TerrainQuadAccess.class) return particles.terrainQuads().map(type::cast);
		if (type == CtmAtlasAccess.class) return particles.connectedAtlas().map(type::cast);
		if (type == WorldColorAccess.class) return particles.worldColors().map(type::cast);
		if (type == RenderDetailsAccess.class) return particles.renderDetails().map(type::cast);
		if (type == FogControl.class) return particles.fog().map(type::cast);
		if (type == SkyTimeAccess.class) return particles.skyTime().map(type::cast);
		if (type == WeatherStyleAccess.class) return particles.weatherStyle().map(type::cast);
		if (type == TabStyleAccess.class) return particles.tab().map(type::cast);
		// Playback is always present, unlike the particle ports, which come back as whatever
		// Optional the hooks return.
		if (type == ReplayPlayback.class) return Optional.of(type.cast(playback));
		Optional<T> feature = badges.feature(type).or(() -> game.feature(type))
				.or(() -> release.feature(type));
		// A WearableRuntime found through the fallback chain is given this session's badges on
		// every lookup before it is returned.
		if (feature.orElse(null) instanceof WearableRuntime wardrobe) wardrobe.bindBadges(badges);
		return feature;
	}

	private void enterLifecycle() {
		// Fails fast instead of waiting, so overlapping install, restore or close calls from
		// another thread throw IllegalStateException.
		if (!lifecycle.tryLock()) throw new IllegalStateException("Session lifecycle change in progress");
	}

	/**
	 * Only starts badge shutdown and returns its future; badges.finishClose and the rest of
	 * teardown happen in close.
	 */
	public CompletableFuture<?> prepareClose() throws Exception {
		return badges.close();
	}

	public void close() throws Exception {
		enterLifecycle();
		try {
			if (closed) return;
			closing = true;
			// Pinging stops on the calling thread and hooks are restored before the remaining
			// teardown runs as one client-thread task, with release.close last, which by default
			// closes the render backend.
			game.closePing();
			hooks.restore();
			onClient(clientThread(), () -> {
				game.closePlayerContext();
				playback.close();
				badges.finishClose();
				screens.close();
				input.close();
				game.restoreGamma();
				release.close();
				return null;
			});
			// Reached only if every step above succeeded; if one throws, closing stays true and
			// closed stays false.
			closed = true;
		} finally {
			lifecycle.unlock();
		}
	}

	/** Run on the game thread immediately, or wait if called elsewhere. */
	public static <T> T onClient(ClientThread scheduler, Callable<T> work) throws Exception {
		// Running directly on the client thread avoids queueing work onto the very thread that
		// would then block waiting for it.
		if (scheduler.isCurrent()) return work.call();
		// Wrapping the work in its own FutureTask lets its result and exception be read from
		// result, whatever future submit returns.
		FutureTask<T> result = new FutureTask<>(work);
		Future<?> scheduled = scheduler.submit(result);
		boolean interrupted = false;
		try {
			while (true) {
				try {
					// Waits for the scheduled task, then reads the work's result; an interrupt
					// only records the flag and loops back, so the caller never returns before the
					// work has finished.
					scheduled.get();
					return result.get();
				} catch (InterruptedException e) { interrupted = true; }
				catch (ExecutionException failure) {
					// The cause is unwrapped: Exceptions and Errors are rethrown as they are, and
					// any other Throwable is wrapped in IllegalStateException.
					if (failure.getCause() instanceof Exception cause) throw cause;
					if (failure.getCause() instanceof Error error) throw error;
					throw new IllegalStateException(failure.getCause());
				}
			}
		} finally {
			// Restores the interrupt status that was swallowed while waiting.
			if (interrupted) Thread.currentThread().interrupt();
		}
	}
}
