/*
 * Builds the 1.20.1 version adapter. open checks the release, picks a name resolver for the mod
 * loader, creates the game and input wrappers, opens backends and then constructs the Session on
 * the client thread. The Session chains hook installers (loader-specific native hooks, skin
 * layers, particles, then SessionHooks) and serves feature ports from them, the game, the badges
 * and the backends. install, restore and Session.close all take one SessionHooks lock, so
 * lifecycle changes never overlap, and close restores gamma last.
 */
package neutron.adapter.mc1201;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Supplier;

import neutron.adapter.common.badges.ProviderBadges;
import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.cosmetics.WearableRuntime;
import neutron.adapter.common.draw.ModernGameText;
import neutron.adapter.common.draw.ModernRenderBackend;
import neutron.adapter.common.events.HookSpec;
import neutron.adapter.common.events.ModernHookInstaller;
import neutron.adapter.common.input.ModernInput;
import neutron.adapter.common.loader.fabric.FabricHooks;
import neutron.adapter.common.loader.fabric.FabricNames;
import neutron.adapter.common.loader.forge1201.ForgeSrgResolver;
import neutron.adapter.common.replay.play.ModernPlayback;
import neutron.adapter.common.replay.record.PacketTap;
import neutron.adapter.common.screen.ModernScreenFactory;
import neutron.adapter.common.screen.ScreenCallbacks;
import neutron.adapter.common.skins.SkinLayerSession;
import neutron.adapter.common.visual.ParticleHooks;
import neutron.adapter.common.world.ModernCuiFeed;
import neutron.adapter.mc1201.game.Mc1201Game;
import neutron.adapter.mc1201.game.Mc1201Input;
import neutron.core.portable.features.worldedit.CuiFeed;
import neutron.core.render.TextureStore;
import neutron.core.render.UiSubmission;
import neutron.core.replay.rewind.RewindAccess;
import neutron.spi.AdapterFactory;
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
import neutron.spi.port.G2mGlint;
import neutron.spi.port.G2mHitColor;
import neutron.spi.port.GammaAccess;
import neutron.spi.port.ItemAnimationAccess;
import neutron.spi.port.MobSizeAccess;
import neutron.spi.port.OwnedGammaAccess;
import neutron.spi.port.ParticleAdmission;
import neutron.spi.port.ParticleChangerAccess;
import neutron.spi.port.PlayerWearables;
import neutron.spi.port.PotionFoilAccess;
import neutron.spi.port.RenderDetailsAccess;
import neutron.spi.port.ReplayCaptureSelection;
import neutron.spi.port.ReplayPacketTap;
import neutron.spi.port.ReplayWorldSnapshot;
import neutron.spi.port.ReplayPlayback;
import neutron.spi.port.ScopedGammaAccess;
import neutron.spi.port.SkinLayers;
import neutron.spi.port.SkyTimeAccess;
import neutron.spi.port.TabStyleAccess;
import neutron.spi.port.TerrainQuadAccess;
import neutron.spi.port.TrackedInventory;
import neutron.spi.port.UseDelayAccess;
import neutron.spi.port.WeatherStyleAccess;
import neutron.spi.port.WorldColorAccess;

/** Version adapter factory for release 1.20.1. */
public final class Mc1201Factory implements AdapterFactory {
  /** Opens the backends used by a 1.20.1 session. */
  @FunctionalInterface
  public interface BackendFactory {
    /**
     * Called once per open, after the resolver, game and input exist; the adapter owns the result
     * and closes it if session construction fails or when the session closes.
     */
    Backends open(Host host, NameResolver names, Mc1201Game game, ModernInput input)
        throws Exception;
  }

  /**
   * Session-scoped services that supply textures, drawing submission, screen callbacks and extra
   * hook specs; the defaulted methods let an implementation skip badges, drawing binding,
   * wearables and extra features.
   */
  public interface Backends extends AutoCloseable {
    ScreenCallbacks screenCallbacks(Supplier<SessionEvents> events);

    void withFrame(Object raw, float partialTick, Consumer<Frame> body);

    TextureStore textures();

    default void bindDrawing(RenderBackend draw) {}

    default void bindBadges(ProviderBadges badges) {}

    /**
     * A null result means no wearables: the session then skips binding badges to them and never
     * offers PlayerWearables.
     */
    default WearableRuntime wearables() {
      return null;
    }

    UiSubmission drawing(Frame frame);

    List<HookSpec> hookSpecs();

    /** Supplies additional backend-owned feature ports. */
    default <T> Optional<T> feature(Class<T> port) {
      return Optional.empty();
    }

    /** Backend-owned feature ports that may depend on the session's hooks. */
    default <T> Optional<T> feature(Class<T> port, HookInstaller hooks) {
      // Defaults to ignoring the installer, so an implementation overrides only the overload it
      // needs; the session always calls this two-argument form.
      return feature(port);
    }
  }

  private final BackendFactory backends;

  public Mc1201Factory() {
    // ServiceLoader is consulted only when open runs, so a missing BackendFactory shows up as an
    // IllegalStateException from open rather than from this constructor.
    this(
        (host, names, game, input) ->
            ServiceLoader.load(BackendFactory.class, Mc1201Factory.class.getClassLoader())
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Missing 1.20.1 backend assembly"))
                .open(host, names, game, input));
  }

  public Mc1201Factory(BackendFactory backends) {
    this.backends = Objects.requireNonNull(backends);
  }

  public int spiVersion() {
    return 1;
  }

  public VersionAdapter open(Host host, NameResolver supplied) throws Exception {
    if (!"1.20.1".equals(host.releaseId()))
      throw new IllegalArgumentException("Unexpected release " + host.releaseId());
    // Fabric and Quilt always get their own resolver; Forge and NeoForge load the SRG resolver
    // only when the host namespace is "srg", and every other case keeps the supplied one.
    NameResolver names =
        switch (host.loader()) {
          case "fabric", "quilt" ->
              FabricNames.open(
                  host.releaseId(), host.clientClass(), getClass().getClassLoader());
          case "forge", "neoforge" ->
              "srg".equals(host.namespace())
                  ? ForgeSrgResolver.load(Mc1201Factory.class.getClassLoader())
                  : supplied;
          default -> supplied;
        };
    // Rejects a resolver whose namespace differs from the host's, before any game object is built
    // from it.
    if (!host.namespace().equals(names.namespace()))
      throw new IllegalArgumentException(
          "Incompatible game identity " + host.releaseId() + "/" + names.namespace());
    var game = new Mc1201Game(host, names);
    var input = new Mc1201Input(host, names, game);
    Backends services = Objects.requireNonNull(backends.open(host, names, game, input.events()));
    // If building the session fails, the opened backends are closed here, with any cleanup
    // exception attached as suppressed, since no session exists to own them.
    try {
      return game.onClient(() -> new Session(host, names, game, input, services));
    } catch (Exception | Error failure) {
      try {
        services.close();
      } catch (Exception cleanup) {
        failure.addSuppressed(cleanup);
      }
      throw failure;
    }
  }

  /** Tracks the current session events and guards install/restore against concurrent changes. */
  private static final class SessionHooks implements HookInstaller {
    private final Mc1201Game game;
    private final HookInstaller installer;
    private final ReentrantLock lifecycle = new ReentrantLock();
    private volatile SessionEvents events;
    private boolean closing;

    SessionHooks(Mc1201Game game, HookInstaller installer) {
      this.game = game;
      this.installer = installer;
    }

    @Override
    public boolean active(String event) {
      // Parsed as (events set and event is "screen") or installer.active(event): "screen" counts
      // as active while session events are installed, and everything else defers to the wrapped
      // installer.
      return events != null && "screen".equals(event) || installer.active(event);
    }

    @Override
    public String unavailableReason(String event) {
      return active(event) ? null : installer.unavailableReason(event);
    }

    private void enterLifecycle() {
      // tryLock fails fast instead of waiting when another thread holds the lock; the lock is
      // reentrant, so Session.close, which already holds it, can still call restore.
      if (!lifecycle.tryLock())
        throw new IllegalStateException("Hook lifecycle change in progress");
    }

    @Override
    public void install(SessionEvents next) throws Exception {
      enterLifecycle();
      try {
        if (closing) throw new IllegalStateException("Session closing");
        game.onClient(
            () -> {
              // The installer gets the events wrapped by pingEvents, while the field keeps the
              // caller's own object and is written only after install succeeds, so a failed
              // install leaves the previous value.
              installer.install(game.pingEvents(next));
              events = next;
              return null;
            });
      } finally {
        lifecycle.unlock();
      }
    }

    @Override
    public void restore() throws Exception {
      enterLifecycle();
      try {
        game.onClient(
            () -> {
              // Events are cleared before the installer is restored, so screen callbacks stop
              // seeing them even if restore throws.
              events = null;
              installer.restore();
              return null;
            });
      } finally {
        lifecycle.unlock();
      }
    }
  }

  private static final class Session implements VersionAdapter {
    private final Mc1201Game game;
    private final Backends backends;
    private final ModernPlayback playback;
    private final ProviderBadges badges;
    private final WearableRuntime wearables;
    private final ModernCuiFeed cui;
    private final PacketTap replay;
    private final Mc1201Input input;
    private final ModernScreenFactory screens;
    private final SessionHooks hooks;
    private final ParticleHooks particles;
    private final SkinLayerSession skins;
    private final RenderBackend render;
    private boolean backendsClosed;
    private boolean closed;

    private Session(
        Host host, NameResolver names, Mc1201Game game, Mc1201Input input, Backends backends)
        throws Exception {
      this.game = game;
      this.input = input;
      this.backends = backends;
      playback = new ModernPlayback(host, game.minecraft(), game, names);
      badges = new ProviderBadges(host, names, game.minecraft(), game);
      backends.bindBadges(badges);
      var specs = new ArrayList<HookSpec>(backends.hookSpecs());
      // The replay entity-tick observer overwrites args[0] with a Boolean saying whether playback
      // wants that entity's tick skipped.
      specs.add(new HookSpec(
          "replay-entity-tick",
          "net/minecraft/client/multiplayer/ClientLevel#tickEntities()V",
          HookSpec.Site.REPLAY_ENTITY_ITERATION,
          1,
          List.of(-1),
          false,
          (hookEvents, args) ->
              args[0] = playback != null && playback.skipHeldEntityTick(args[0])));
      // cui and replay receive the mutable spec list before any installer is created from it.
      cui = ModernCuiFeed.bind(host, names, game.minecraft(), game::level, specs);
      replay = PacketTap.bind(host, names, game.minecraft(), specs);
      wearables = backends.wearables();
      if (wearables != null) wearables.bindBadges(badges);
      // Fabric names get FabricHooks, Forge and NeoForge get ForgeHudHooks, which needs a "hud"
      // spec among the backends' specs, and anything else gets the shared installer.
      HookInstaller nativeHooks;
      if (names instanceof FabricNames) {
        nativeHooks = new FabricHooks(host, names, game, specs);
      } else if ("forge".equals(host.loader()) || "neoforge".equals(host.loader())) {
        nativeHooks = new ForgeHudHooks(host, names, specs);
      } else {
        nativeHooks = new ModernHookInstaller(host, names, specs);
      }
      // Each layer receives the previous installer: native hooks, then skins, then particles, with
      // SessionHooks outermost as the only installer exposed through hooks().
      skins = new SkinLayerSession(nativeHooks, host, names, game.minecraft(), Mc1201Factory.class);
      particles = new ParticleHooks(host, names, skins);
      hooks = new SessionHooks(game, particles);
      ModernRenderBackend drawing = new ModernRenderBackend(game.assets(), backends.textures(), backends::drawing,
          () -> ModernGameText.bind(new MemberBindings(host, names), game.minecraft(), host.releaseId()));
      drawing.bindWearables(wearables);
      render = drawing;
      backends.bindDrawing(drawing);
      particles.tabPingFont(render, backends::withFrame);
      screens =
          game.createScreens(names, backends.screenCallbacks(() -> hooks.events));
      // Only under Fabric does the screen factory get the Fabric hooks' own screen events and a
      // check on whether their screen hook is active.
      if (nativeHooks instanceof FabricHooks fabric)
        screens.bindFabricDraw(fabric::ownedScreenEvents, () -> fabric.active("screen"));
    }

    public GameAccess game() {
      return game;
    }

    public ClientThread clientThread() {
      return game;
    }

    public InputBackend input() {
      return input;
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
     * Ports match by exact class, and the first matching branch wins; unlisted ports fall through
     * to the game, then the badges, then the backends with the session hooks.
     */
    public <T> Optional<T> feature(Class<T> port) {
      if (port == SkinLayers.class) return skins.port().map(port::cast);
      if (port == ParticleAdmission.class) return particles.port().map(port::cast);
      if (port == ParticleChangerAccess.class) return particles.changer().map(port::cast);
      if (port == AtlasAnimationAccess.class) return particles.animations().map(port::cast);
      if (port == G2mHitColor.class) return particles.hitColor().map(port::cast);
      if (port == ItemAnimationAccess.class) return particles.itemAnimations().map(port::cast);
      if (port == PotionFoilAccess.class) return particles.potionFoil().map(port::cast);
      if (port == MobSizeAccess.class) return particles.mobSize().map(port::cast);
      if (port == G2mGlint.class) return particles.glint().map(port::cast);
      if (port == DynamicLightAccess.class) return particles.dynamicLights().map(port::cast);
      if (port == TerrainQuadAccess.class) return particles.terrainQuads().map(port::cast);
      if (port == CtmAtlasAccess.class) return particles.connectedAtlas().map(port::cast);
      if (port == WorldColorAccess.class) return particles.worldColors().map(port::cast);
      if (port == RenderDetailsAccess.class) return particles.renderDetails().map(port::cast);
      if (port == FogControl.class) return particles.fog().map(port::cast);
      if (port == SkyTimeAccess.class) return particles.skyTime().map(port::cast);
      if (port == WeatherStyleAccess.class) return particles.weatherStyle().map(port::cast);
      if (port == TabStyleAccess.class) return particles.tab().map(port::cast);
      // Playback always exists, so ReplayPlayback is never empty.
      if (port == ReplayPlayback.class) return Optional.of(port.cast(playback));
      // Hook-dependent ports are offered only when their provider exists and reports itself
      // available for the current hooks; otherwise lookup continues to the fallbacks below.
      if (port == RewindAccess.class && replay != null)
        return Optional.ofNullable(port.cast(replay.rewind(hooks)));
      if (port == CuiFeed.class
          && cui != null && cui.available(hooks))
        return Optional.of(port.cast(cui));
      if (port == ReplayCaptureSelection.class && replay != null && replay.available(hooks))
        return Optional.of(port.cast(replay));
      if (port == ReplayPacketTap.class && replay != null && replay.available(hooks))
        return Optional.of(port.cast(replay));
      if (port == ReplayWorldSnapshot.class && replay != null && replay.available(hooks))
        return Optional.of(port.cast(replay));
      if (port == PlayerWearables.class && wearables != null && wearables.available(hooks))
        return Optional.of(port.cast(wearables));
      if (port == TrackedInventory.class) return game.trackedInventory().map(port::cast);
      if (port == UseDelayAccess.class) return game.useDelay().map(port::cast);
      // All three gamma ports are served by the same object from game.gamma().
      if (port == GammaAccess.class || port == ScopedGammaAccess.class
          || port == OwnedGammaAccess.class) return game.gamma().map(port::cast);
      return game.feature(port)
          .or(() -> badges.feature(port))
          .or(() -> backends.feature(port, hooks));
    }

    /**
     * Starts the asynchronous part of badge shutdown; close later calls badges.finishClose on the
     * client thread.
     */
    public CompletableFuture<?> prepareClose() throws Exception {
      return badges.close();
    }

    public void close() throws Exception {
      // Holding the lifecycle lock for the whole close blocks install and restore meanwhile, and
      // closing is set even on a repeated call, so no later install can succeed.
      hooks.enterLifecycle();
      try {
        hooks.closing = true;
        if (closed) return;
        game.closePing();
        // backendsClosed lets a retried close skip a teardown that already finished, for example
        // after gamma restoration threw the first time, and go straight to gamma.
        boolean owner = !backendsClosed;
        if (owner) {
          // Hooks are restored before the client-side objects they feed are closed; restore
          // re-enters the lock this thread already holds.
          hooks.restore();
          game.onClient(() -> {
            game.closePlayerContext();
            playback.close();
            badges.finishClose();
            screens.close();
            input.close();
            render.close();
            return null;
          });
          backends.close();
          backendsClosed = true;
        }
        // Gamma is restored on the client thread and awaited; closed is set only after it returns,
        // so a failure here makes the next close try again.
        game.submit(game::restoreGamma).get();
        closed = true;
      } finally {
        hooks.lifecycle.unlock();
      }
    }
  }
}
