/*
 * Adapts the client singleton to the GameAccess and ClientThread contracts by reading game state
 * through symbol-keyed handles cached in Members. The constructor binds a mandatory core first and
 * then probes optional groups. Each group either produces a snapshot helper or a true flag, or it
 * is logged and left null or false, and every reader checks this before calling that group's
 * symbols. Port implementations are registered in OptionalPorts and looked up by interface through
 * feature. Readers start from player(), which yields null outside a world, so callers get null,
 * empty results or -1 instead of exceptions.
 */
package neutron.adapter.mc1201.game;

import static neutron.adapter.mc1201.game.Symbol.*;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.function.Supplier;

import neutron.adapter.common.binding.ChatOutputPort;
import neutron.adapter.common.binding.ClientScheduler;
import neutron.adapter.common.binding.CounterInventory;
import neutron.adapter.common.binding.FoodValuesPort;
import neutron.adapter.common.binding.GammaPort;
import neutron.adapter.common.binding.HorseStatsPort;
import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.binding.MumblePosePort;
import neutron.adapter.common.binding.OptionalPorts;
import neutron.adapter.common.binding.PackOrganizerPort;
import neutron.adapter.common.binding.PlayerContextPort;
import neutron.adapter.common.binding.PlayerViewPort;
import neutron.adapter.common.binding.QuickplayPort;
import neutron.adapter.common.binding.Snapshots;
import neutron.adapter.common.binding.StatusPing;
import neutron.adapter.common.binding.TrackedInventoryPort;
import neutron.adapter.common.binding.UseDelayPort;
import neutron.adapter.common.pack.PackAssets;
import neutron.adapter.common.pack.PackSelection;
import neutron.adapter.common.screen.ModernScreenFactory;
import neutron.adapter.common.screen.ScreenCallbacks;
import neutron.adapter.common.world.WorldDayPort;
import neutron.spi.ClientThread;
import neutron.spi.GameAccess;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.SessionEvents;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.ChatOutput;
import neutron.spi.port.FoodValues;
import neutron.spi.port.G2mHorse;
import neutron.spi.port.G2mMumblePose;
import neutron.spi.port.G2mPlayerContext;
import neutron.spi.port.GammaAccess;
import neutron.spi.port.PackOrganizerAccess;
import neutron.spi.port.PlayerViewAccess;
import neutron.spi.port.QuickplayAccess;
import neutron.spi.port.SelectedPackAccess;
import neutron.spi.port.TrackedInventory;
import neutron.spi.port.UseDelayAccess;
import neutron.spi.port.WorldDayAccess;
import neutron.spi.state.ItemState;
import neutron.spi.state.PlayerState;
import neutron.spi.state.PotionState;

/// Obfuscated Minecraft 1.20.1 binding.
public final class Mc1201Game implements GameAccess, ClientThread {
  /**
   * Passed to I18N_GET as its single format-argument array. Handles are bound with fixed arity, so
   * the varargs array must be supplied explicitly.
   */
  private static final Object[] NO_FORMAT_ARGS = new Object[0];
  private final PackAssets packAssets = new PackAssets(getClass().getClassLoader());
  private final Object client;
  private final Members members;
  /**
   * Flags for groups probed with members.optional. A false flag means the group's symbols were
   * never bound, and the matching reader returns null or -1 without calling them.
   */
  private final boolean biome;
  private final boolean localization;
  private final boolean playerName;
  private final boolean ping;
  private final boolean address;
  private final StatusPing statusPing;
  private final ClientScheduler scheduler;
  /**
   * Snapshot helpers for groups probed through the static optional. Each is null when any of its
   * group's symbols failed to resolve.
   */
  private final Snapshots.Player position;
  private final Snapshots.Items armor;
  private final Snapshots.Effects effects;
  /**
   * Offered through feature only when position resolved. It reads level and player lazily through
   * these method references.
   */
  private final PlayerContextPort playerContext = new PlayerContextPort(this::level, this::player);
  private final OptionalPorts ports = new OptionalPorts();
  /**
   * Assigned only inside the GammaAccess factory, so it stays null unless that factory ran;
   * restoreGamma checks for this.
   */
  private GammaPort gammaPort;

  /// Detects the singleton client and the optional feature groups.
  ///
  /// @throws IllegalStateException When the singleton container mismatches host
  public Mc1201Game(Host host, NameResolver names) {
    final var bindings = new MemberBindings(host, names);
    members = new Members(host, bindings);
    // These core symbols are not guarded, so an UnresolvedSymbolException here escapes the
    // constructor; every later reader depends on them.
    members.require(
        GET_INSTANCE, LEVEL, PLAYER, SCREEN, GET_FPS, GET_WINDOW, GET_GUI_SCALE,
        HAS_SINGLEPLAYER_SERVER
    );
    // GET_INSTANCE takes no receiver and is called with zero arguments. The class check below
    // makes sure later calls receive an instance of the detected client type.
    client = Objects.requireNonNull(members.call(GET_INSTANCE), "Minecraft singleton");
    if (!host.clientClass().isInstance(client)) {
      throw new IllegalStateException("Minecraft singleton does not match detected client");
    }
    scheduler = new ClientScheduler(bindings, client);
    position =
        optional(
            host,
            "player state",
            () -> {
              // Requiring inside the factory lets the static optional turn a missing symbol into a
              // logged null instead of a failed constructor.
              members.require(DIMENSION,
                  LOCATION);
              return new Snapshots.Player(bindings);
            }
        );
    biome =
        members.optional("biome", BLOCK_POSITION, HAS_CHUNK_AT, GET_BIOME, UNWRAP_KEY, LOCATION);
    localization = members.optional("localization", TO_LANGUAGE_KEY, EXISTS, I18N_GET);
    playerName = members.optional("player name", GET_NAME, GET_STRING);
    armor =
        optional(
            host,
            "armor",
            () -> {
              // Item ids come from the ITEM registry key of the stack's item. Display names are
              // GET_STRING applied to the hover name.
              members.require(GET_INVENTORY, ARMOR, STACK_ITEM, ITEM, GET_KEY, GET_HOVER_NAME,
                  GET_STRING);
              return new Snapshots.Items(bindings, stack ->
                  registryId(
                      ITEM,
                      members.call(STACK_ITEM, stack)
                  ),
                  stack ->
                      members.call(GET_STRING, new Object[]{members.call(GET_HOVER_NAME, stack)})
              );
            }
        );
    effects =
        optional(
            host,
            "effects",
            () -> {
              members.require(GET_EFFECT, MOB_EFFECT, GET_KEY, GET_DESCRIPTION_ID);
              // Effect ids use the MOB_EFFECT registry. Names are the translated description id,
              // falling back to the registry id when localization is off or the key has no
              // translation.
              return new Snapshots.Effects(bindings, effect ->
                  registryId(
                      MOB_EFFECT,
                      members.call(GET_EFFECT, effect)
                  ),
                  effect -> {
                    final var type = members.call(GET_EFFECT, effect);
                    return translated(
                        members.call(GET_DESCRIPTION_ID, type),
                        registryId(MOB_EFFECT, type)
                    );
                  });
            }
        );
    ping =
        members.optional("ping", GET_CONNECTION, GET_UUID, GET_PLAYER_INFO, GET_LATENCY);
    // Built only when the ping group resolved. Its connection supplier returns null unless the
    // client is in a world and not singleplayer, so the status ping only ever sees remote
    // connections.
    statusPing = ping
        ? optional(host, "status ping",
        () -> new StatusPing(
        host.releaseId(),
        bindings,
        () -> isInWorld() && !isSingleplayer() ?
            members.call(GET_CONNECTION, client) : null,
        this::serverAddress
    ))
        : null;
    address =
        members.optional("server address", GET_CURRENT_SERVER, IP);
    // Item tracking reuses the armor snapshot helper, so it is skipped when armor failed to
    // resolve. The counters below additionally need effects.
    if (armor != null) {
      ports.bind(
          TrackedInventory.class,
          () ->
              new TrackedInventoryPort(
                  bindings,
                  () -> members.call(LEVEL, client),
                  this::player,
                  armor,
                  true
              ),
          error->host.log("Item Tracker unavailable", error)
      );
    }
    if (armor != null && effects != null) {
      CounterInventory
          .bind(
              ports,
              bindings,
              this::player,
              armor,
              effects,
              true,
              error ->
                  host.log("Inventory counters unavailable", error)
          );
    }
    // The remaining ports do not depend on any probed group. Each pairs a factory with a logger
    // that receives its failure.
    ports.bind(
        PackOrganizerAccess.class,
        () ->
            new PackOrganizerPort(
                bindings,
                client,
                () -> members.call(SCREEN, client),
                true
            ),
        error->host.log("Pack Organizer unavailable", error)
    );
    ports.bind(
        SelectedPackAccess.class,
        () ->
            new PackSelection(bindings, client, packAssets, host),
        error ->
            host.log("Pack display unavailable", error)
    );
    ports.bind(
        QuickplayAccess.class,
        () ->
            new QuickplayPort(
                bindings, client, this, scheduler, this::level, false
            ),
        error->host.log("Quickplay unavailable", error)
    );
    ports.bind(
        PlayerViewAccess.class,
        () -> new PlayerViewPort(bindings, client, this::player),
        error->host.log("View Angles motion and perspective unavailable", error)
    );
    ports.bind(
        G2mMumblePose.class,
        () -> new MumblePosePort(bindings, this::player),
        error ->
            host.log("Mumble Link unavailable", error)
    );
    ports.bind(
        G2mHorse.class,
        () ->
            new HorseStatsPort(
                bindings,
                client,
                this::level,
                this::player,
                "horse",
                "net/minecraft/world/entity/ai/attributes/Attribute"
            ),
        error->host.log("Horse Stats unavailable", error));
    ports.bind(
        ChatOutput.class,
        () -> ChatOutputPort.bind(bindings, client),
        error ->
            host.log("Auto Text Hotkey unavailable", error)
    );
    ports.bind(
        WorldDayAccess.class,
        () -> WorldDayPort.dayTime(bindings, this::level),
        error->host.log("World day unavailable", error)
    );
    ports.bind(
        FoodValues.class,
        () -> FoodValuesPort.itemProperties(bindings, this::player),
        error->host.log("Food values unavailable", error)
    );
    ports.bind(
        UseDelayAccess.class,
        () -> new UseDelayPort(bindings, client),
        error -> host.log("Fast Use unavailable", error));
    // The factory also stores the created port in gammaPort so that restoreGamma can reach it
    // directly.
    ports.bind(
        GammaAccess.class,
        () -> gammaPort = new GammaPort(bindings, client, true, host, names),
        error -> host.log("1.20.1 gamma unavailable", error)
    );
  }

  /**
   * Calls the zero-argument registry accessor, then calls GET_KEY on that registry with the entry,
   * and stringifies the key. For example, registryId(ITEM, item) gives the item's registry key as
   * text.
   */
  private String registryId(Symbol registry, Object entry) {
    return members.call(GET_KEY, members.call(registry), entry).toString();
  }

  /**
   * Only UnresolvedSymbolException is caught, so any other failure from the factory still aborts
   * the constructor.
   */
  private static <T> T optional(Host host, String feature, Supplier<T> factory) {
    try {
      return factory.get();
    } catch (UnresolvedSymbolException missing) {
      host.log("1.20.1 " + feature + " unavailable", missing);
      return null;
    }
  }

  /// Returns the pack asset class loader.
  ///
  /// @return Pack assets
  public ClassLoader assets() {
    return packAssets;
  }

  /// Exposes the singleton client.
  ///
  /// @return Minecraft instance
  public Object minecraft() {
    return client;
  }

  public void closePlayerContext() {
    // Closes the context port created with this object, whether or not feature ever handed it out.
    playerContext.close();
  }

  /// Reads the current client level without leaking the obfuscated type.
  ///
  /// @return Client level or `null`
  public Object level() {
    return members.call(LEVEL, client);
  }

  /// Reads the local player without leaking the obfuscated type.
  ///
  /// @return Local player or `null`
  public Object player() {
    // The PLAYER field is read only while a level exists, so no player is reported without a
    // level.
    return members.call(LEVEL, client) == null ? null : members.call(PLAYER, client);
  }

  /// Reports whether a local player exists.
  @Override
  public boolean isInWorld() {
    return player() != null;
  }

  /// Reports whether a client screen is active.
  @Override
  public boolean isScreenOpen() {
    return members.call(SCREEN, client) != null;
  }

  /// Reads the client frame rate.
  public int fps() {
    return members.call(GET_FPS, client);
  }

  /// Reports whether the session uses an integrated server.
  @Override
  public boolean isSingleplayer() {
    return members.call(HAS_SINGLEPLAYER_SERVER, client);
  }

  /// Reads the active GUI scale.
  public double guiScale() {
    // The window is read from the client, then GET_GUI_SCALE is called on it. The explicit
    // one-element array keeps the window as the single argument however the generic result type is
    // inferred.
    return members.call(GET_GUI_SCALE, new Object[]{members.call(GET_WINDOW, client)});
  }

  @Override
  public boolean isCurrent() {
    // Thread checks and submissions delegate to the scheduler built from the client; onClient
    // builds on submit.
    return scheduler.isCurrent();
  }

  @Override
  public Future<?> submit(Runnable work) {
    return scheduler.submit(work);
  }

  /// Creates the 1.20.1 screen factory on the client thread.
  ///
  /// @param names Mapping service
  /// @param callbacks Host callbacks
  /// @return Screen factory
  /// @throws Exception When bindings or the client thread fail
  public ModernScreenFactory createScreens(
      NameResolver names, ScreenCallbacks callbacks
  ) throws Exception {
    // Screen construction runs on the client thread, and the caller blocks until it finishes.
    return onClient(
        () -> new ModernScreenFactory("1.20.1", names, client, callbacks)
    );
  }

  Runnable controlsInvalidator(
      Host host, NameResolver names
  ) {
    // The screen type and SET_SCREEN are resolved now, so a missing class or member fails here
    // rather than when the runnable runs.
    final var controls =
        new MemberBindings(host, names).type("net/minecraft/client/gui/screens/controls/KeyBindsScreen");
    members.require(SET_SCREEN);
    return () -> {
      // Only the controls screen is replaced; any other open screen is left alone.
      if (controls.isInstance(members.call(SCREEN, client))) {
        members.call(SET_SCREEN, client, null);
      }
    };
  }

  /// Runs an exception-bearing callable on the client thread.
  ///
  /// @param action Action to run
  /// @return Result
  /// @throws Exception When queuing or execution fails
  public <T> T onClient(Callable<T> action) throws Exception {
    // The callable gets its own FutureTask so its result and exception can be read back after the
    // dispatched runnable completes.
    final var create = new FutureTask<>(action);
    final var dispatch = submit(create);
    var interrupted = false;
    try {
      while (true) {
        try {
          // dispatch.get waits for the scheduled run. create.get then returns the value, or throws
          // ExecutionException wrapping the callable's exception.
          dispatch.get();
          return create.get();
        } catch (final InterruptedException retry) {
          // An interrupt does not abandon the wait. The loop retries, and finally restores the
          // flag so the caller still sees it.
          interrupted = true;
        }
      }
    } finally {
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /// Reads the local player's name.
  public String playerName() {
    final var player = player();
    return playerName && player != null
        ? members.call(GET_STRING, new Object[]{members.call(GET_NAME, player)})
        : null;
  }

  /// Captures one player-state snapshot.
  public PlayerState playerState() {
    final var player = player();
    // Needs both the position group and a player. DIMENSION then LOCATION turn the level into the
    // identifier text passed to the snapshot along with the biome name.
    if (position != null && player != null) {
      final var level = members.call(LEVEL, client);
      final var dimension = members.call(DIMENSION, level);
      final var location = members.call(LOCATION, dimension);
      return position.read(player, biomeName(level, player), location.toString());
    }
    return null;
  }

  private String biomeName(Object level, Object player) {
    if (!biome) {
      return null;
    }
    final var pos = members.call(BLOCK_POSITION, player);
    // The biome is read only when the chunk at the player's block position is loaded; otherwise
    // the result is null.
    if (!(boolean) members.call(HAS_CHUNK_AT, level, pos)) {
      return null;
    }
    final var holder = members.call(GET_BIOME, level, pos);
    @SuppressWarnings("unchecked") final var key =
        (Optional<Object>) members.call(UNWRAP_KEY, holder);
    // A biome holder without a key gives null rather than a name.
    if (key.isEmpty()) {
      return null;
    }
    final var location = members.call(LOCATION, key.get());
    // TO_LANGUAGE_KEY with the prefix "biome" builds the translation key. Without localization, or
    // when that key has no translation, the identifier text is returned.
    return localization
        ? translated(
        members.<String>call(TO_LANGUAGE_KEY, location, "biome"),
        location.toString()
    )
        : location.toString();
  }

  private String translated(String key, String fallback) {
    // Translation needs both the localization group and an existing key; otherwise the fallback is
    // returned unchanged.
    return localization && members.<Boolean>call(EXISTS, key)
        ? members.call(I18N_GET, key, NO_FORMAT_ARGS)
        : fallback;
  }

  /// Captures armor from helmet to boots.
  public ItemState[] armor() {
    final var player = player();
    if (armor != null && player != null) {
      final var inventory = members.call(GET_INVENTORY, player);
      @SuppressWarnings("unchecked") final var stacks =
          (List<Object>) members.call(ARMOR, inventory);
      // Slot indices are reversed into the list: slot 0 reads index 3, and slot 3 reads index 0.
      return
          armor.armor(slot -> stacks.get(3 - slot));
    }
    // Returns an empty array, not null, when armor is unavailable or there is no player.
    return new ItemState[0];
  }

  /// Captures active effects.
  public List<PotionState> potions() {
    // Returns an empty list when the effects group is missing. Otherwise the player, which may be
    // null, goes straight to read.
    return effects == null ? List.of() : effects.read(player());
  }

  /// Reads integrated or remote ping.
  ///
  /// @return Ping or -1
  public int ping() {
    final var player = player();
    if (ping && player != null) {
      final var connection =
          members.call(GET_CONNECTION, client);
      if (connection == null) {
        return -1;
      }
      // The status ping is tried only in multiplayer, and a negative value falls through to the
      // player-list latency. For example, in singleplayer measured is -1, so the latency comes
      // from the local player's info entry, or is -1 if there is none.
      final var measured = statusPing != null && !isSingleplayer() ?
          statusPing.value(connection) : -1;
      if (measured >= 0) {
        return measured;
      }
      final var info =
          members.call(GET_PLAYER_INFO, connection, members.call(GET_UUID, player));
      return info == null ? -1 : members.<Integer>call(GET_LATENCY, info);
    }
    return -1;
  }

  /// Adds the status-ping handlers to the session events.
  public SessionEvents pingEvents(SessionEvents events) {
    return statusPing == null ? events : statusPing.events(events);
  }

  /// Closes the status ping.
  public void closePing() {
    if (statusPing != null) {
      statusPing.close();
    }
  }

  /// Reads the multiplayer address.
  public String serverAddress() {
    // Null when the address group is missing, when outside a world, or on an integrated server.
    if (!address || !isInWorld() || isSingleplayer()) {
      return null;
    }
    final var server = members.call(GET_CURRENT_SERVER, client);
    return server == null ? null : members.call(IP, server);
  }

  /// Resolves a grouped optional feature.
  ///
  /// @param type API
  /// @return Optional implementation
  public <T> Optional<T> feature(Class<T> type) {
    // The player context is not held in ports and is offered only when the position group
    // resolved.
    if (type == G2mPlayerContext.class && position != null) {
      return Optional.of(type.cast(playerContext));
    }
    return ports.feature(type);
  }

  public Optional<TrackedInventory> trackedInventory() {
    return ports.feature(TrackedInventory.class);
  }

  public Optional<UseDelayAccess> useDelay() {
    return ports.feature(UseDelayAccess.class);
  }

  public Optional<GammaAccess> gamma() {
    return ports.feature(GammaAccess.class);
  }

  public void restoreGamma() {
    if (gammaPort != null) {
      gammaPort.restoreGamma();
    }
  }
}
