/*
 * Connects the game's tab-row, name-tag and text-draw hooks to the badge, tab-stats and
 * tier-display ports. The constructor resolves game members, finds or defines the relay class next
 * to the bridge, and prepares the badge pack. activate installs the hooks through Instrumentation
 * and then binds dispatch to the relay, so hook events from the game arrive here as named events.
 * dispatch sends each event to BadgePresentation, BadgePack or extra, refreshing the world
 * generation first so cached output is dropped when the level or connection changes. Settings,
 * lookup and decorations are plain fields read by the presentation callbacks at render time, and
 * detach undoes activation.
 */
package neutron.adapter.common.badges;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import neutron.spi.ClientThread;
import neutron.spi.NameResolver;
import neutron.spi.port.BadgePresence;
import neutron.spi.port.HypixelTabRows;
import neutron.spi.port.HypixelTabStats;
import neutron.spi.port.LocalEmotes;
import neutron.spi.port.TierDisplayAccess;

public final class BadgeAdapter implements BadgePresence, HypixelTabStats {
    /**
     * Record equality is what settings() compares, so changing any field, the style string
     * included, clears the cached badge output.
     */
    public record Settings(boolean tab, boolean head, boolean nickHider, boolean showOwn, String style) {
    }

    public record RemoteOutfit(UUID id, Map<String, String> selection) {
    }

    /**
     * Pairs the world generation with a player id, and sample yields a pose only while a fresh
     * resolution of the same actor gives an equal record. After a world change or a different
     * visible player it returns null.
     */
    public record RemotePlayer(long world, UUID id) {
        LocalEmotes.Pose sample(RemotePlayer current, BadgePresence.Lookup lookup) {
            return equals(current) ? lookup.emotePose(world, id) : null;
        }
    }

    private final BadgeHooks hooks;
    private final ClassLoader gameLoader;
    private final BadgeIdentity identity;
    private final Object normal;
    private final MethodHandle visual;
    private final MethodHandle bind;
    private final BadgePresentation badges;
    private final BadgePack pack;
    private final Consumer<Throwable> packFailure;
    private final Object client;
    private final ClientThread thread;
    private BadgeInstallation installation;
    private BadgePresence.Lookup lookup;
    private HypixelTabStats.Decoration stats;
    private TierDisplayAccess.Decoration tiers;
    /**
     * Setting a non-null policy after detach throws, while clearing with null is always accepted;
     * decorate reads the tiers field on every render.
     */
    private final TierDisplayAccess tierDisplay = new TierDisplayAccess() {
        public void decorate(TierDisplayAccess.Decoration policy) {
            if (policy != null && detached) throw new IllegalStateException("Tier display detached");
            tiers = policy;
        }

        public String fetch(URI profile) {
            return TierProfiles.fetch(profile);
        }
    };
    private ModernBadgeAccounts accounts;
    private Object level;
    private Object connection;
    /**
     * Bumped each time the level or connection object changes; it is passed to the lookup as an
     * epoch so results from an earlier world can be told apart.
     */
    private long generation;
    private boolean active;
    private boolean detached;
    private Settings settings = new Settings(false, false, false, false, "Classic");

    /**
     * Throws ReflectiveOperationException when a game member cannot be resolved and IOException
     * when the relay class bytes are missing. The glyph helper and identity both share one
     * BadgeBindings built first.
     */
    public BadgeAdapter(String version, NameResolver names, ClassLoader game, Object client, ClientThread thread,
            Path cacheDir, Consumer<Throwable> packFailure) throws ReflectiveOperationException, IOException {
        this.client = client;
        gameLoader = game;
        hooks = new BadgeHooks(version, names);
        this.thread = thread;
        this.packFailure = Objects.requireNonNull(packFailure);
        var binds = new BadgeBindings(version, names, game);
        identity = new BadgeIdentity(version, binds, client);
        var text = new BadgeGlyphs(version, binds, client);
        // These callbacks read settings, tiers and stats when they are called, so later changes
        // take effect on the next render without rebuilding the presentation.
        badges = new BadgePresentation(new BadgePresentation.Choices() {
            public int tab(Object row, Object fallback) {
                return choice(true, row, fallback);
            }

            public int head(Object actor, Object fallback) {
                return choice(false, actor, fallback);
            }

            public Object decorate(boolean tab, Object context, Object shown, boolean compact) {
                var out = shown;
                // The tier suffix is appended before the stats suffix, and stats apply to tab rows
                // only; a null shown value is returned untouched.
                if (shown != null && tiers != null) {
                    var id = identity.tierSubject(tab, context);
                    var suffix = id == null ? null : tiers.suffix(id, tab, compact);
                    if (suffix != null && !suffix.isEmpty()) out = text.suffix(out, suffix);
                }
                if (tab && stats != null && shown != null) {
                    var suffix = identity.statsSuffix(stats, context, shown, compact);
                    if (suffix != null && !suffix.isEmpty()) out = text.suffix(out, suffix);
                }
                return out;
            }
        }, text);
        normal = BadgeBindings.call(binds.staticField(
                "net/minecraft/client/gui/Font$DisplayMode#NORMAL"));
        // Bound only for version 26.3 and null otherwise; extra calls it only for visualQueue
        // events.
        visual = version.equals("26.3") ? binds.method(
                "net/minecraft/network/chat/Component#getVisualOrderText()Lnet/minecraft/util/FormattedCharSequence;") : null;
        var bridge = Class.forName("neutron.bridge.Bridge", false, game);
        // The relay is defined once next to the bridge class so hooks in the game can reach it.
        synchronized (bridge) {
            Class<?> relay;
            var relayName = "neutron.bridge.BadgeRelay";
            // Checking and defining inside the lock keeps two adapters in the same loader from
            // both defining the relay, which the JVM would reject as a duplicate class definition.
            try {
                relay = Class.forName(relayName, false, bridge.getClassLoader());
            } catch (ClassNotFoundException absent) {
                try (InputStream input = BadgeAdapter.class.getResourceAsStream("/neutron/bridge/BadgeRelay.class")) {
                    if (input == null) throw new IOException("Missing badge relay", absent);
                    // A private lookup in the bridge class defines the relay in the bridge's own
                    // loader and package, where the game-side hooks can resolve it.
                    relay = MethodHandles.privateLookupIn(bridge, MethodHandles.lookup()).defineClass(input.readAllBytes());
                }
            }
            bind = MethodHandles.publicLookup().findStatic(relay, "bind",
                    MethodType.methodType(void.class, BiFunction.class));
        }
        pack = new BadgePack(version, binds, client, cacheDir);
    }

    public void activate(Instrumentation harness)
            throws ReflectiveOperationException, UnmodifiableClassException {
        // An adapter is single-use: a second activate, or any activate after detach, is refused.
        if (installation != null || detached) throw new IllegalStateException("Badge adapter already used");
        try {
            installation = new BadgeInstallation(harness, hooks, gameLoader);
            installation.install();
            // The relay is bound only after the hooks are in place, and active is set last, so
            // settings() requests the pack only once activation fully succeeded.
            BadgeBindings.call(bind, (BiFunction<String, Object[], Object>) this::dispatch);
            active = true;
        } catch (ClassNotFoundException | RuntimeException | Error | UnmodifiableClassException failure) {
            try {
                detach();
            } catch (RuntimeException | Error | UnmodifiableClassException rollback) {
                failure.addSuppressed(rollback);
            }
            throw failure;
        }
    }

    void accounts(ModernBadgeAccounts value) {
        accounts = value;
    }

    public void configure(boolean tab, boolean head, boolean hideNicks, boolean showOwn, String style,
            boolean broadcast) {
        settings(new Settings(tab, head, hideNicks, showOwn, style));
        // With broadcast the accounts receive the local id, otherwise null.
        if (accounts != null) accounts.update(broadcast ? localId() : null);
    }

    public void settings(Settings value) {
        Objects.requireNonNull(value);
        // Reapplying equal settings keeps the cache; any difference clears it.
        if (!value.equals(settings)) badges.clearWorld();
        settings = value;
        // The pack is requested only while active and when at least one of tab or head badges is
        // enabled.
        if (active && (value.tab() || value.head())) pack.request(packFailure);
    }

    public long worldGeneration() {
        var currentLevel = identity.world();
        var currentConnection = identity.connection();
        // Objects are compared by reference, so a reconnect that yields a new connection object
        // moves the generation, for example from 3 to 4, and clears cached badges even for the
        // same server.
        if (currentLevel != level || currentConnection != connection) {
            level = currentLevel;
            connection = currentConnection;
            generation++;
            badges.clearWorld();
        }
        return generation;
    }

    private int choice(boolean tab, Object context, Object current) {
        // -1 means no badge: no lookup, the nick hider on, or the surface (tab or head) disabled.
        if (lookup == null || settings.nickHider || !(tab ? settings.tab : settings.head)) return -1;
        var id = identity.visible(tab, context, current);
        return id == null ? -1 : BadgePresentation.glyph(lookup.badge(generation, id, settings.showOwn), settings.style);
    }

    RemoteOutfit remote(Object actor) {
        if (lookup == null || detached || settings.nickHider) return null;
        // Refreshes the generation here so the epoch handed to the lookup belongs to the current
        // world.
        var epoch = worldGeneration();
        var id = identity.visiblePlayer(actor);
        return id == null ? null : new RemoteOutfit(id, lookup.cosmetics(epoch, id));
    }

    RemotePlayer remotePlayer(Object actor) {
        if (lookup == null || detached || settings.nickHider) return null;
        var epoch = worldGeneration();
        var id = identity.visibleRemotePlayer(actor);
        return id == null ? null : new RemotePlayer(epoch, id);
    }

    LocalEmotes.Pose emotePose(RemotePlayer initial, Object actor) {
        // If the adapter lost its lookup or detached, remotePlayer returns null and sample returns
        // null without using the lookup.
        return initial.sample(remotePlayer(actor), lookup);
    }

    public UUID localId() {
        return identity.localId();
    }

    public void setLookup(BadgePresence.Lookup value) {
        if (value != null && detached) throw new IllegalStateException("Badge adapter detached");
        lookup = value;
        // Any lookup change, including clearing it, drops cached badges.
        badges.clearWorld();
    }

    public void decorate(HypixelTabStats.Decoration decoration) {
        if (decoration != null && detached) throw new IllegalStateException("Tab adapter detached");
        stats = decoration;
    }

    public HypixelTabStats.Response fetch(UUID id, String apiKey) {
        return HypixelPlayerProfiles.fetch(id, apiKey);
    }

    public <T> Optional<T> feature(Class<T> type) {
        // The tier display is served by a separate inner object; the other three ports are served
        // by this instance itself.
        if (type == TierDisplayAccess.class)
            return Optional.of(type.cast(tierDisplay));
        return type == BadgePresence.class || type == HypixelTabRows.class || type == HypixelTabStats.class
                ? Optional.of(type.cast(this)) : Optional.empty();
    }

    /**
     * For pack, args[0] is the list to extend and args[1] is passed to the pack. For reload,
     * args[0] is the reload future and args[1] the client it belongs to. Other events first
     * refresh the world generation.
     */
    private Object dispatch(String event, Object[] args) {
        if (event.equals("pack"))
            return pack.contribute(args[1], (List<Object>) args[0]);
        if (event.equals("reload")) {
            // Only a reload of this adapter's client after the pack was requested invalidates
            // badges. When the future completes without failure, the ticket is applied on the
            // client thread if still active, and the future is returned unchanged so the hooked
            // call proceeds.
            if (args[1] == client && pack.requested()) {
                var ticket = badges.invalidate();
                ((CompletableFuture<Object>) args[0]).whenComplete((BiConsumer<Object, Throwable>) (ignored, failure) -> {
                    if (failure == null)
                        thread.submit(() -> {
                            if (active) badges.applied(ticket);
                        });
                });
            }
            return args[0];
        }
        worldGeneration();
        return switch (event) {
            case "row", "measure", "rowDraw" -> badges.tab(args[1], args[0], (Map<Object, Object>) args[2],
                    event.equals("rowDraw"));
            case "candidate" -> badges.candidate(args[1], args[0]);
            // With args[2] null the value passes through unmarked.
            case "capture" -> args[2] == null ? args[0] : badges.mark(args[1], args[0]);
            // These events do their own drawing in extra and return null to the hook.
            case "draw", "queue", "visualQueue" -> {
                extra(event, badges, normal, visual, (MethodHandle) args[0], (MethodHandle) args[1],
                        (Object[]) args[2]);
                yield null;
            }
            default -> throw new IllegalArgumentException(event);
        };
    }

    // Draws the badge icon 10 units left of normal-mode text.
    static void extra(String event, BadgePresentation badges, Object normal, MethodHandle visual,
            MethodHandle buildDraw, MethodHandle addDraw, Object[] args) {
        // For draw, the hook's argument array is reused: the text slot becomes the icon, x moves
        // left by 10 (50.0 becomes 40.0) and args[9] is set to 0 before buildDraw is invoked
        // again. Text in any mode other than normal gets no icon.
        if (event.equals("draw")) {
            if (args[8] != normal)
                return;
            var icon = badges.icon(args[1]);
            if (icon == null)
                return;
            args[1] = icon;
            args[2] = (float) args[2] - 10F;
            args[9] = 0;
            BadgeBindings.call(buildDraw, args);
            return;
        }
        if (args[8] != normal)
            return;
        // For queue events the icon comes from args[9] and a separate draw object is built at x
        // minus 10 and added to args[0] through addDraw.
        var icon = badges.icon(args[9]);
        if (icon == null)
            return;
        var visualIcon = event.equals("visualQueue") ? BadgeBindings.call(visual, icon) : icon;
        var draw = BadgeBindings.call(buildDraw, args[1], (float) args[2] - 10F, args[3], visualIcon, args[5], args[6],
                0, normal);
        BadgeBindings.call(addDraw, args[0], draw);
    }

    /**
     * Used once detach tears down the pack: finish is handed the reload-for-removal and retire
     * steps.
     */
    private final BadgePack.Retirement retirement = new BadgePack.Retirement();

    public CompletableFuture<?> detach() throws UnmodifiableClassException {
        // detached is set first so new decorations, tier policies and lookups are refused during
        // teardown. The relay is unbound before the hooks are restored, and the returned future
        // comes from the pack retirement.
        detached = true;
        stats = null;
        tiers = null;
        if (accounts != null) accounts.close();
        if (active) {
            active = false;
            BadgeBindings.call(bind, (Object) null);
        }
        badges.invalidate();
        lookup = null;
        connection = null;
        level = null;
        if (installation != null) {
            installation.restore();
            installation = null;
        }
        return retirement.finish(pack::reloadForRemoval, pack::retire);
    }

}
