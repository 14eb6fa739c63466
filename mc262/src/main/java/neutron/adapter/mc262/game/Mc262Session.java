/*
 * Adapts one game client session to the VersionAdapter contract by wiring replay playback,
 * provider badges, input, screens, render and hook backends around a Mc262Game and a
 * ReleaseBackends supplier. The constructor builds everything eagerly, in dependency order, and
 * wraps the release's render and hook backends so session-level work runs alongside them. Hook
 * install, hook restore and the whole close sequence share one ReentrantLock taken with tryLock.
 * Every change to game state is pushed onto the client thread through onClient. Once close starts,
 * the closing flag makes further hook installs fail; once it completes, the closed flag makes
 * repeated closes return at once.
 */
package neutron.adapter.mc262.game;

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
import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.cosmetics.WearableRuntime;
import neutron.adapter.common.input.ModernInput;
import neutron.adapter.common.input.TextFocus;
import neutron.adapter.common.replay.play.ModernPlayback;
import neutron.adapter.common.screen.ModernScreenFactory;
import neutron.adapter.common.skins.SkinLayerSession;
import neutron.adapter.common.visual.ParticleHooks;
import neutron.spi.Canvas;
import neutron.spi.ClientThread;
import neutron.spi.Frame;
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
import neutron.spi.port.FoilColorAccess;
import neutron.spi.port.FoilTintAccess;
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

@SuppressWarnings("PMD.ExcessiveImports")
public final class Mc262Session implements VersionAdapter {
    private final Mc262Game game;
    private final ModernPlayback playback;
    private final ProviderBadges badges;
    private final ModernInput input;
    private final ModernScreenFactory screens;
    private final ScreenEvents screenEvents;
    private final InputBackend controls;
    private final ReleaseBackends release;
    private final RenderBackend render;
    /**
     * Guards install, restore and close. It is taken only through enterLifecycle's tryLock, so a
     * second thread gets an IllegalStateException instead of blocking. Being reentrant, it lets
     * close call hooks.restore while already holding it.
     */
    private final ReentrantLock lifecycle = new ReentrantLock();
    private final HookInstaller hooks;
    private final ParticleHooks particles;
    private final SkinLayerSession skins;
    /**
     * Set at the start of close and never cleared, so hook installs stay refused even if a later
     * close step throws.
     */
    private boolean closing;
    /**
     * Set only after every close step has returned; until then, a later close runs the full
     * sequence again.
     */
    private boolean closed;

    public Mc262Session(
            Host host,
            NameResolver names,
            Mc262Game game,
            ModernInput input,
            ReleaseBackends release)
            throws ReflectiveOperationException {
        this.game = game;
        playback = new ModernPlayback(host, game.minecraft(), game.clientThread(), names);
        // Only the release ids 26.2 and 26.3 get the mapped-name entity iteration resolver; other
        // ids install no resolver here.
        if ("26.2".equals(host.releaseId()) || "26.3".equals(host.releaseId())) {
            playback.entityIterationResolver(
                    new ReplayEntityOperation(names, game.minecraft().getClass().getClassLoader()));
        }
        // Playback and badges are bound to the release backends as soon as each exists, through
        // the parameter, because the release field is assigned further down.
        release.bindPlayback(playback);
        badges = new ProviderBadges(host, names, game.minecraft(), game.clientThread());
        release.bindBadges(badges);
        this.input = input;
        this.release = release;
        // A null render backend fails construction with NullPointerException, before any wrapper
        // is built.
        RenderBackend drawing = Objects.requireNonNull(release.render());
        render =
                new RenderBackend() {
                    @Override
                    public Canvas begin(Frame frame) {
                        return drawing.begin(frame);
                    }

                    @Override
                    public void end(Canvas canvas) {
                        drawing.end(canvas);
                    }

                    @Override
                    public void textFamily(String family) {
                        drawing.textFamily(family);
                    }

                    @Override
                    public void invalidateResources() {
                        // Game pack assets are invalidated before the release renderer drops its
                        // own resources; every other call passes straight through to the release
                        // renderer.
                        game.invalidatePackAssets();
                        drawing.invalidateResources();
                    }

                    @Override
                    public void close() {
                        drawing.close();
                    }
                };
        // Text focus is built only for release 26.3; ScreenEvents receives null for every other
        // id.
        TextFocus focus =
                "26.3".equals(host.releaseId())
                        ? new TextFocus(new MemberBindings(host, names), game.minecraft(), this)
                        : null;
        screenEvents =
                new ScreenEvents(
                        game,
                        input::keyboardBinding,
                        input::mouseBinding,
                        release,
                        focus);
        screens =
                new ModernScreenFactory(
                        host.releaseId(), names, game.minecraft(), screenEvents);
        // The current screen is read by calling GUI on the client object and then SCREEN on the
        // result; screens::isCurrent is passed alongside that lookup.
        screenEvents.bindScreens(
                () -> game.call(Member.SCREEN, game.call(Member.GUI, game.minecraft())),
                screens::isCurrent);
        HookInstaller nativeHooks = Objects.requireNonNull(release.hooks());
        // Skin layers take the native release hooks directly, and particle hooks are built on the
        // skin session, so skins must exist first. tabPingFont receives the wrapped render backend
        // together with the release frame provider.
        skins = new SkinLayerSession(nativeHooks, host, names, game.minecraft(), Mc262Session.class);
        particles = new ParticleHooks(host, names, skins);
        particles.tabPingFont(render, release::withFrame);
        hooks =
                new HookInstaller() {
                    @Override
                    public void install(SessionEvents events) throws Exception {
                        // Install takes the lifecycle lock and then checks closing, so no events
                        // are attached once close has begun.
                        enterLifecycle();
                        try {
                            if (closing) {
                                throw new IllegalStateException("Session closing");
                            }
                            // Particle hooks and screen events are attached on the client thread,
                            // and the lock stays held until that work finishes or fails.
                            onClient(
                                    game.clientThread(),
                                    () -> {
                                        particles.install(game.pingEvents(events));
                                        screenEvents.attach(events);
                                        return null;
                                    });
                        } finally {
                            lifecycle.unlock();
                        }
                    }

                    @Override
                    public boolean active(String id) {
                        // An id counts as active if screen events supply it or the native
                        // installer reports it active.
                        return screenEvents.provides(id) || nativeHooks.active(id);
                    }

                    @Override
                    public String unavailableReason(String id) {
                        // Returns null for active ids; otherwise it returns whatever reason the
                        // native installer gives.
                        return active(id) ? null : nativeHooks.unavailableReason(id);
                    }

                    @Override
                    public void restore() throws Exception {
                        enterLifecycle();
                        try {
                            // Restore detaches screen events, restores particle hooks and then
                            // resets input state. Unlike install it does not check closing,
                            // because close itself calls it.
                            onClient(
                                    game.clientThread(),
                                    () -> {
                                        screenEvents.detach();
                                        particles.restore();
                                        screenEvents.resetInput();
                                        return null;
                                    });
                        } finally {
                            lifecycle.unlock();
                        }
                    }
                };
        controls =
                new InputBackend() {
                    // Records whether enabling vanilla controls was tried. It is set before the
                    // attempt, so enabling is never retried, and later registrations go straight
                    // to input.register.
                    private boolean attempted;

                    public boolean down(int binding) {
                        return input.down(binding);
                    }

                    public String displayName(int binding) {
                        return input.displayName(binding);
                    }

                    public AutoCloseable register(
                            String label,
                            int binding,
                            IntSupplier configured,
                            IntConsumer changed,
                            Runnable pressed)
                            throws Exception {
                        if (!attempted) {
                            attempted = true;
                            try {
                                input.enableControls(
                                        host, names, game.controlsInvalidator());
                            } catch (Exception | LinkageError failure) {
                                host.log("26.2/26.3 vanilla Controls unavailable", failure);
                                throw new UnsupportedOperationException(
                                        "Vanilla Controls unavailable", failure);
                            }
                        }
                        return input.register(
                                label, binding, configured, changed, pressed);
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
     * Ports are matched by exact class identity, so a subtype or supertype of a listed port falls
     * through to the general lookup. Skin and particle ports come from their hook objects, and
     * replay playback is always returned.
     */
    @SuppressWarnings("unchecked")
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
        if (type == FoilColorAccess.class) {
            return particles.foilColor().map(type::cast);
        }
        if (type == FoilTintAccess.class) {
            return particles.foilTint().map(type::cast);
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
        // Remaining types are looked up in the badges, then the game, then the release backends,
        // and the first non-empty Optional wins.
        var feature =
                badges.<T>feature(type)
                        .or(() -> game.feature(type))
                        .or(() -> release.feature(type));
        // Any wearable runtime handed out has the badges bound to it again on every lookup that
        // returns it.
        if (feature.orElse(null) instanceof WearableRuntime wardrobe) {
            wardrobe.bindBadges(badges);
        }
        return feature;
    }

    // Fails fast instead of waiting when another lifecycle change holds the lock.
    private void enterLifecycle() {
        if (!lifecycle.tryLock()) {
            throw new IllegalStateException("Session lifecycle change in progress");
        }
    }

    /**
     * Starts badge shutdown and returns its future; close later completes it with
     * badges.finishClose on the client thread.
     */
    public CompletableFuture<?> prepareClose() throws Exception {
        return badges.close();
    }

    public void close() throws Exception {
        // Because close runs under the lifecycle lock, it fails fast if an install or restore is
        // in progress on another thread.
        enterLifecycle();
        try {
            if (closed) {
                return;
            }
            closing = true;
            // The ping is closed and hooks are restored before the client-thread teardown.
            // hooks.restore re-enters the lock, which succeeds because this thread already holds
            // it.
            game.closePing();
            hooks.restore();
            // Teardown on the client thread closes the player context, playback, badges, screens
            // and input, then restores gamma and pack assets. The release backends close last,
            // since the wrappers built above delegate to them.
            onClient(
                    clientThread(),
                    () -> {
                        game.closePlayerContext();
                        playback.close();
                        badges.finishClose();
                        screens.close();
                        input.close();
                        game.restoreGamma();
                        game.invalidatePackAssets();
                        release.close();
                        return null;
                    });
            closed = true;
        } finally {
            lifecycle.unlock();
        }
    }

    /**
     * Runs the work inline when already on the client thread. Otherwise it wraps the work in a
     * FutureTask, submits it, and blocks until both the submission and the task complete.
     */
    public static <T> T onClient(ClientThread scheduler, Callable<T> work) throws Exception {
        if (scheduler.isCurrent()) {
            return work.call();
        }
        var result = new FutureTask<>(work);
        var scheduled = scheduler.submit(result);
        var interrupted = false;
        try {
            while (true) {
                try {
                    // Waiting on the submitted future first surfaces scheduler failures;
                    // result.get then yields the value or the work's own exception.
                    scheduled.get();
                    return result.get();
                } catch (InterruptedException e) {
                    // An interrupt does not abandon the wait: the loop retries, and the interrupt
                    // flag is restored in the finally block.
                    interrupted = true;
                } catch (ExecutionException e) {
                    // Checked exceptions, runtime exceptions and Errors are rethrown unwrapped;
                    // any other Throwable is wrapped in IllegalStateException.
                    if (e.getCause() instanceof Exception cause) {
                        throw cause;
                    }
                    if (e.getCause() instanceof Error cause) {
                        throw cause;
                    }
                    throw new IllegalStateException(e.getCause());
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
