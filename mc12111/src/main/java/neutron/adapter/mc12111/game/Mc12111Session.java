/*
 * Adapts one game release to the shared VersionAdapter contract. The constructor builds the
 * playback, badge, screen, skin and particle services, and the accessors and the type-keyed
 * feature lookup hand them out. Hook install, hook restore and close all pass through one
 * non-blocking lock and run their game-facing work on the client thread via onClient. The
 * ReleaseBackends object works both ways: it supplies render, hooks and extra features, and it
 * receives the playback and badge services once they are built.
 */
package neutron.adapter.mc12111.game;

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
import neutron.adapter.common.loader.fabric.FabricHooks;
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

public final class Mc12111Session implements VersionAdapter {
    private final Mc12111Game game;
    private final ModernPlayback playback;
    private final ProviderBadges badges;
    private final ModernInput input;
    private final ModernScreenFactory screens;
    private final ScreenEvents screenEvents;
    private final InputBackend controls;
    private final ReleaseBackends release;
    private final RenderBackend render;
    /**
     * Held for the whole of each lifecycle change, including the wait for client-thread work, and
     * only ever taken with tryLock, so contention throws instead of blocking.
     */
    private final ReentrantLock lifecycle = new ReentrantLock();
    private final HookInstaller hooks;
    private final ParticleHooks particles;
    private final SkinLayerSession skins;
    /**
     * Set at the start of close and never cleared, so install refuses to run even if close later
     * throws and is retried.
     */
    private boolean closing;
    /**
     * Set only after every teardown step has succeeded; a close that throws leaves it false, so a
     * later close runs the teardown again.
     */
    private boolean closed;

    /**
     * Order matters here. Playback and badges are handed to release before anything else is built,
     * screenEvents must exist before the screen factory that reports to it, and skins must exist
     * before particles, which takes it as a dependency.
     */
    public Mc12111Session(Host host, NameResolver names, Mc12111Game game,
                          ModernInput input, ReleaseBackends release) throws ReflectiveOperationException {
        this.game = game;
        this.playback = new ModernPlayback(host, game.minecraft(), game.clientThread(), names);
        release.bindPlayback(playback);
        this.badges = new ProviderBadges(host, names, game.minecraft(), game.clientThread());
        release.bindBadges(badges);
        this.input = input;
        this.release = release;
        this.render = Objects.requireNonNull(release.render());
        this.screenEvents = new ScreenEvents(game, input, release);
        this.screens = new ModernScreenFactory(host.releaseId(), names, game.minecraft(), screenEvents);
        HookInstaller nativeHooks = Objects.requireNonNull(release.hooks());
        // Only a Fabric hook installer gets its screen draw events routed into the screen factory,
        // gated on that installer's own screen feature being active.
        if (nativeHooks instanceof FabricHooks fabric) {
            screens.bindFabricDraw(fabric::ownedScreenEvents, () -> fabric.active("screen"));
        }
        this.skins = new SkinLayerSession(nativeHooks, host, names, game.minecraft(), Mc12111Session.class);
        this.particles = new ParticleHooks(host, names, skins);
        particles.tabPingFont(render, release::withFrame);
        // Wraps the native installer. Install and restore add or remove this session's particle
        // and screen event wiring on the client thread, while feature queries ask screenEvents
        // first and then fall back to the native installer.
        this.hooks = new HookInstaller() {
            @Override
            public void install(SessionEvents events) throws Exception {
                enterLifecycle();
                try {
                    // Checked under the lock, so an install cannot slip in between close setting
                    // closing and close finishing.
                    if (closing) {
                        throw new IllegalStateException("Session closing");
                    }
                    onClient(game.clientThread(), () -> {
                        particles.install(game.pingEvents(events));
                        screenEvents.attach(events);
                        return null;
                    });
                } finally {
                    lifecycle.unlock();
                }
            }

            @Override
            public boolean active(String feature) {
                // screenEvents answers true for screen, pointer, scroll and text only while events
                // are attached, so before install these report whatever the native installer says.
                return screenEvents.provides(feature) || nativeHooks.active(feature);
            }

            @Override
            public String unavailableReason(String feature) {
                // Null means available; a reason is requested from the native installer only when
                // neither source provides the feature.
                return active(feature) ? null : nativeHooks.unavailableReason(feature);
            }

            @Override
            public void restore() throws Exception {
                // close calls restore while it already holds the lock. ReentrantLock lets the same
                // thread's tryLock succeed, so the hold count rises to two and the unlock below
                // drops it back to one.
                enterLifecycle();
                try {
                    onClient(game.clientThread(), () -> {
                        screenEvents.detach();
                        particles.restore();
                        return null;
                    });
                } finally {
                    lifecycle.unlock();
                }
            }
        };
        // Key queries pass straight to input; register enables the vanilla Controls integration
        // lazily on its first call.
        this.controls = new InputBackend() {
            private boolean attempted;

            @Override
            public boolean down(int key) {
                return input.down(key);
            }

            @Override
            public String displayName(int key) {
                return input.displayName(key);
            }

            @Override
            public AutoCloseable register(String owner, int key, IntSupplier value,
                                          IntConsumer assign, Runnable reset) throws Exception {
                // Enabling is attempted only once. A first failure is logged and surfaced as
                // UnsupportedOperationException, and later calls go straight to input.register
                // without retrying.
                if (!attempted) {
                    attempted = true;
                    try {
                        input.enableControls(host, names, game.controlsInvalidator());
                    } catch (Exception | LinkageError failure) {
                        host.log("1.21.11 vanilla Controls unavailable", failure);
                        throw new UnsupportedOperationException("Vanilla Controls unavailable", failure);
                    }
                }
                return input.register(owner, key, value, assign, reset);
            }
        };
    }
    @Override
    public GameAccess game() {
        return game;
    }

    @Override
    public ClientThread clientThread() {
        return game.clientThread();
    }

    @Override
    public InputBackend input() {
        return controls;
    }
    @Override
    public ScreenFactory screens() {
        return screens;
    }

    @Override
    public RenderBackend render() {
        return render;
    }

    @Override
    public HookInstaller hooks() {
        return hooks;
    }
    /**
     * Ports are matched by exact Class identity, so a subtype or supertype of a listed port falls
     * through to the generic chain below. Each listed port is empty when its owning service offers
     * nothing, except ReplayPlayback, which is always present.
     */
    @Override
    public <T> Optional<T> feature(Class<T> type) {
        if (type == SkinLayers.class) {
            return skins.port().map(type::cast);
        }
        if (type == ParticleAdmission.class) {
            return particles.port().map(type::cast);
        }
        if (type == ParticleChangerAccess.class) {
            return particles.changer().map(type::cast);
        }
        if (type == AtlasAnimationAccess.class) {
            return particles.animations().map(type::cast);
        }
        if (type == G2mHitColor.class) {
            return particles.hitColor().map(type::cast);
        }
        if (type == ItemAnimationAccess.class) {
            return particles.itemAnimations().map(type::cast);
        }
        if (type == PotionFoilAccess.class) {
            return particles.potionFoil().map(type::cast);
        }
        if (type == MobSizeAccess.class) {
            return particles.mobSize().map(type::cast);
        }
        if (type == G2mGlint.class) {
            return particles.glint().map(type::cast);
        }
        if (type == DynamicLightAccess.class) {
            return particles.dynamicLights().map(type::cast);
        }
        if (type == TerrainQuadAccess.class) {
            return particles.terrainQuads().map(type::cast);
        }
        if (type == CtmAtlasAccess.class) {
            return particles.connectedAtlas().map(type::cast);
        }
        if (type == WorldColorAccess.class) {
            return particles.worldColors().map(type::cast);
        }
        if (type == RenderDetailsAccess.class) {
            return particles.renderDetails().map(type::cast);
        }
        if (type == FogControl.class) {
            return particles.fog().map(type::cast);
        }
        if (type == SkyTimeAccess.class) {
            return particles.skyTime().map(type::cast);
        }
        if (type == WeatherStyleAccess.class) {
            return particles.weatherStyle().map(type::cast);
        }
        if (type == TabStyleAccess.class) {
            return particles.tab().map(type::cast);
        }
        if (type == ReplayPlayback.class) {
            return Optional.of(type.cast(playback));
        }
        // Unlisted types are tried on badges, then game, then release; the first non-empty answer
        // wins.
        Optional<T> feature = badges.feature(type).or(() -> game.feature(type))
                .or(() -> release.feature(type));
        // A WearableRuntime returned by any source is bound to this session's badges on every
        // lookup, not just the first.
        if (feature.orElse(null) instanceof WearableRuntime wardrobe) {
            wardrobe.bindBadges(badges);
        }
        return feature;
    }

    /**
     * Fails fast rather than waiting. A lifecycle call from another thread, or from the client
     * thread while another thread holds the lock and waits on client work, throws instead of
     * deadlocking.
     */
    private void enterLifecycle() {
        if (!lifecycle.tryLock()) {
            throw new IllegalStateException("Session lifecycle change in progress");
        }
    }

    @Override
    public CompletableFuture<?> prepareClose() throws Exception {
        return badges.close();
    }

    @Override
    public void close() throws Exception {
        enterLifecycle();
        try {
            // A close after a successful one returns without repeating teardown.
            if (closed) {
                return;
            }
            closing = true;
            game.closePing();
            hooks.restore();
            // Teardown runs as one client-thread task in a fixed order. If a step throws, the
            // later steps are skipped, closed stays false and the exception propagates out of
            // close.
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
            closed = true;
        } finally {
            lifecycle.unlock();
        }
    }
    /** Runs a task on the client thread and waits for its result. */
    public static <T> T onClient(ClientThread scheduler, Callable<T> work) throws Exception {
        // On the client thread the work runs inline, because submitting it and then waiting would
        // block the very thread that has to run it.
        if (scheduler.isCurrent()) {
            return work.call();
        }
        // Wrapping the work in a FutureTask keeps the work's own result and exception apart from
        // the future the scheduler returns.
        FutureTask<T> result = new FutureTask<>(work);
        Future<?> scheduled = scheduler.submit(result);
        boolean interrupted = false;
        try {
            for (;;) {
                try {
                    scheduled.get();
                    return result.get();
                } catch (InterruptedException waiting) {
                    interrupted = true;
                } catch (ExecutionException schedulerFailure) {
                    if (schedulerFailure.getCause() instanceof Exception exception) {
                        throw exception;
                    }
                    if (schedulerFailure.getCause() instanceof Error error) {
                        throw error;
                    }
                    throw new IllegalStateException(schedulerFailure.getCause());
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
