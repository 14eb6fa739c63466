/*
 * Reads the running 1.21.4 client's state through method handles bound by name from Member, and
 * exposes it as GameAccess plus optional feature ports. The constructor binds a core set of
 * members and fails if any of them is missing. It then tries each optional group and snapshot,
 * logging and disabling only the ones that cannot resolve, and registers feature factories in
 * OptionalPorts. The accessors read the player, level, window and connection on demand, and return
 * null, -1 or empty values when no player or feature is present.
 */
package neutron.adapter.mc1214.game;

import java.lang.invoke.MethodHandle;
import java.util.EnumMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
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
import neutron.adapter.common.world.WorldDayPort;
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
import neutron.spi.port.OwnedGammaAccess;
import neutron.spi.port.PackOrganizerAccess;
import neutron.spi.port.PlayerViewAccess;
import neutron.spi.port.QuickplayAccess;
import neutron.spi.port.ScopedGammaAccess;
import neutron.spi.port.SelectedPackAccess;
import neutron.spi.port.TrackedInventory;
import neutron.spi.port.UseDelayAccess;
import neutron.spi.port.WorldDayAccess;
import neutron.spi.state.ItemState;
import neutron.spi.state.PlayerState;
import neutron.spi.state.PotionState;

public final class Mc1214Game implements GameAccess {
    /** Indexed by the armor slot Snapshots.Items passes: 0 is HEAD and 3 is FEET. */
    private static final Member[] ARMOR_SLOTS = {
            Member.HEAD, Member.CHEST, Member.LEGS, Member.FEET
    };

    /** One handle per Member, bound once by require. */
    private final EnumMap<Member, MethodHandle> handles = new EnumMap<>(Member.class);
    private final MemberBindings bindings;
    private final Host host;
    private final PackAssets packAssets = new PackAssets(getClass().getClassLoader());
    private final Object client;
    private final StatusPing statusPing;
    private final ClientScheduler scheduler;
    private final PlayerContextPort playerContext =
            new PlayerContextPort(this::level, this::player);
    private final OptionalPorts ports = new OptionalPorts();
    /** Each stays null when its optional group failed to resolve. */
    private final Snapshots.Player position;
    private final Snapshots.Items items;
    private final Snapshots.Effects effects;
    private final boolean biome;
    private final boolean ping;
    private final boolean server;
    private final boolean name;
    /** Assigned by the GammaAccess factory, so it stays null until that factory succeeds. */
    private GammaPort gammaPort;

    public Mc1214Game(Host host, NameResolver names) {
        this.host = host;
        bindings = new MemberBindings(host, names);
        // The resolved client class must be the Class object the host detected.
        if (bindings.type("net/minecraft/client/Minecraft") != host.clientClass()) {
            throw new IllegalArgumentException("Minecraft class differs from detected client");
        }
        // Core members: an unresolved one aborts construction.
        require(Member.INSTANCE, Member.PLAYER, Member.LEVEL, Member.SCREEN, Member.FPS,
                Member.WINDOW, Member.GUI_SCALE, Member.INTEGRATED, Member.WIDTH, Member.HEIGHT,
                Member.GUI_WIDTH, Member.GUI_HEIGHT);
        client = Objects.requireNonNull(read(Member.INSTANCE), "Minecraft singleton");
        if (!host.clientClass().isInstance(client)) {
            throw new IllegalStateException("Unexpected Minecraft singleton");
        }
        scheduler = new ClientScheduler(bindings, client);

        name = group("player name", Member.NAME);
        ping = group("latency", Member.CONNECTION, Member.UUID, Member.INFO, Member.LATENCY);
        // The status ping only ever sees the connection of a multiplayer world.
        statusPing = ping ? optional("status ping", () -> new StatusPing(host.releaseId(),
                bindings, () -> isInWorld() && !isSingleplayer()
                ? read(Member.CONNECTION, client) : null,
                this::serverAddress)) : null;
        server = group("server address", Member.SERVER, Member.ADDRESS);
        biome = group("biome", Member.BLOCK_POS, Member.HAS_CHUNK, Member.BIOME, Member.UNWRAP,
                Member.LOCATION, Member.RESOURCE_STRING, Member.LANG_KEY, Member.TRANSLATE,
                Member.STRING);
        position = optional("position", () -> {
            require(Member.DIMENSION, Member.LOCATION, Member.RESOURCE_STRING);
            return new Snapshots.Player(bindings);
        });
        items = optional("armor", () -> {
            require(Member.HEAD, Member.CHEST, Member.LEGS, Member.FEET, Member.EQUIPPED,
                    Member.ITEMS, Member.ITEM, Member.ITEM_KEY, Member.RESOURCE_STRING,
                    Member.HOVER_NAME, Member.STRING);
            // An item id is the item registry's key for the stack's item; the name is the
            // stack's hover name as text.
            return new Snapshots.Items(bindings,
                    stack -> resource(read(Member.ITEM_KEY, read(Member.ITEMS),
                            read(Member.ITEM, stack))),
                    stack -> read(Member.STRING, read(Member.HOVER_NAME, stack)));
        });
        effects = optional("effects", () -> {
            require(Member.EFFECT, Member.UNWRAP, Member.LOCATION, Member.RESOURCE_STRING,
                    Member.VALUE, Member.EFFECT_NAME, Member.STRING);
            // An effect id is its holder's key; the name is the effect's display name as text.
            return new Snapshots.Effects(bindings,
                    effect -> holderId(read(Member.EFFECT, effect)),
                    effect -> read(Member.STRING, read(Member.EFFECT_NAME,
                            read(Member.VALUE, read(Member.EFFECT, effect)))));
        });
        // Each failed port is only logged, so the rest keep working.
        ports.bind(FoodValues.class, () -> FoodValuesPort.components(bindings, this::player),
                e -> host.log("Food values unavailable", e));
        ports.bind(ChatOutput.class, () -> ChatOutputPort.bind(bindings, client),
                error -> host.log("Auto Text Hotkey unavailable", error));
        ports.bind(WorldDayAccess.class, () -> WorldDayPort.dayTime(bindings, this::level),
                e -> host.log("World day unavailable", e));
        if (items != null) {
            ports.bind(TrackedInventory.class, () -> new TrackedInventoryPort(
                    bindings, this::level, this::player, items, false),
                    error -> host.log("Item Tracker unavailable", error));
        }
        if (items != null && effects != null) {
            CounterInventory.bind(ports, bindings, this::player, items, effects, false,
                    error -> host.log("Inventory counters unavailable", error));
        }
        // The 1.21.4 pack screen has no search box of its own, so the port adds one.
        ports.bind(PackOrganizerAccess.class, () -> new PackOrganizerPort(
                bindings, client, () -> read(Member.SCREEN, client), true),
                error -> host.log("Pack Organizer unavailable", error));
        ports.bind(SelectedPackAccess.class, () -> new PackSelection(
                bindings, client, packAssets, host),
                error -> host.log("Pack display unavailable", error));
        ports.bind(QuickplayAccess.class, () -> new QuickplayPort(
                bindings, client, this, scheduler, this::level, false),
                error -> host.log("Quickplay unavailable", error));
        ports.bind(PlayerViewAccess.class, () -> new PlayerViewPort(
                bindings, client, this::player),
                error -> host.log("View Angles motion and perspective unavailable", error));
        ports.bind(G2mMumblePose.class, () -> new MumblePosePort(
                bindings, this::player),
                error -> host.log("Mumble Link unavailable", error));
        ports.bind(G2mHorse.class,
                () -> new HorseStatsPort(bindings, client, this::level,
                        this::player, "horse", "net/minecraft/core/Holder"),
                error -> host.log("Horse Stats unavailable", error));
        ports.bind(UseDelayAccess.class, () -> new UseDelayPort(bindings, client),
                error -> host.log("Fast Use unavailable", error));
        // The assignment lets feature hand out the gamma port for the scoped and owned views.
        ports.bind(GammaAccess.class, () ->
                        gammaPort = new GammaPort(bindings, client, false, host, names),
                e -> host.log("1.21.4 gamma unavailable", e));
    }

    /** Binds each member once; a failed bind stores nothing and reaches the caller. */
    private void require(Member... required) {
        for (Member member : required) {
            handles.computeIfAbsent(member, m -> bindings.bind(m.symbol, kind(m)).asFixedArity());
        }
    }

    /** A symbol with a descriptor in parentheses is a method; any other is a field. */
    private static MemberBindings.Kind kind(Member member) {
        boolean method = member.symbol.contains("(");
        if (member.isStatic) {
            return method ? MemberBindings.Kind.STATIC : MemberBindings.Kind.GET_STATIC;
        }
        return method ? MemberBindings.Kind.VIRTUAL : MemberBindings.Kind.GET;
    }

    @SuppressWarnings("unchecked")
    private <T> T read(Member member, Object... arguments) {
        return (T) MemberBindings.call(handles.get(member), arguments);
    }

    /** Only UnresolvedSymbolException becomes a logged null; anything else escapes. */
    private <T> T optional(String feature, Supplier<T> factory) {
        try {
            return factory.get();
        } catch (UnresolvedSymbolException unavailable) {
            host.log("1.21.4 " + feature + " unavailable", unavailable);
            return null;
        }
    }

    private boolean group(String feature, Member... required) {
        try {
            require(required);
            return true;
        } catch (UnresolvedSymbolException unavailable) {
            host.log("1.21.4 " + feature + " unavailable", unavailable);
            return false;
        }
    }

    public ClassLoader assets() {
        return packAssets;
    }

    public Object minecraft() {
        return client;
    }

    public void closePlayerContext() {
        playerContext.close();
    }

    public Object level() {
        return read(Member.LEVEL, client);
    }

    public Object window() {
        return read(Member.WINDOW, client);
    }

    public ClientScheduler clientThread() {
        return scheduler;
    }

    @Override
    public <T> Optional<T> feature(Class<T> type) {
        // The gamma views stay empty while gammaPort is null.
        if (type == ScopedGammaAccess.class || type == OwnedGammaAccess.class) {
            return Optional.ofNullable(gammaPort).map(type::cast);
        }
        // Player context is offered only when the position snapshot resolved.
        if (type == G2mPlayerContext.class && position != null) {
            return Optional.of(type.cast(playerContext));
        }
        return ports.feature(type);
    }

    public Object player() {
        // No level means no player, and PLAYER is then not read.
        return level() == null ? null : read(Member.PLAYER, client);
    }

    private String resource(Object location) {
        return location == null ? null : read(Member.RESOURCE_STRING, location);
    }

    /** Null when the holder has no key. */
    private String holderId(Object holder) {
        Optional<?> key = read(Member.UNWRAP, holder);
        return key.isEmpty() ? null : resource(read(Member.LOCATION, key.get()));
    }

    @Override
    public boolean isInWorld() {
        return player() != null;
    }

    @Override
    public boolean isScreenOpen() {
        return read(Member.SCREEN, client) != null;
    }

    @Override
    public boolean isSingleplayer() {
        return read(Member.INTEGRATED, client);
    }

    @Override
    public int fps() {
        return read(Member.FPS, client);
    }

    @Override
    public double guiScale() {
        return read(Member.GUI_SCALE, window());
    }

    @Override
    public String playerName() {
        Object player = player();
        return name && player != null ? read(Member.NAME, player) : null;
    }

    public record Size(int width, int height, int guiWidth, int guiHeight) {
        /** GUI coordinate to window pixels; a non-positive GUI size gives 0. */
        float pixelX(double x) {
            return guiWidth > 0 ? (float) (x * width / guiWidth) : 0f;
        }

        float pixelY(double y) {
            return guiHeight > 0 ? (float) (y * height / guiHeight) : 0f;
        }
    }

    public Size size() {
        Object window = window();
        return new Size(read(Member.WIDTH, window), read(Member.HEIGHT, window),
                read(Member.GUI_WIDTH, window), read(Member.GUI_HEIGHT, window));
    }

    /**
     * Resolves the screen class and SET_SCREEN now; the runnable closes the screen only while a
     * KeyBindsScreen is open.
     */
    Runnable controlsInvalidator() {
        Class<?> controls = bindings.type("net/minecraft/client/gui/screens/options/controls/KeyBindsScreen");
        require(Member.SET_SCREEN);
        return () -> {
            if (controls.isInstance(read(Member.SCREEN, client))) {
                read(Member.SET_SCREEN, client, null);
            }
        };
    }

    /**
     * Null when the biome group is unavailable, the position is not loaded, or the biome has no
     * key; otherwise the translated "biome" language key of its location.
     */
    private String biomeName(Object player, Object level) {
        if (!biome) {
            return null;
        }
        Object pos = read(Member.BLOCK_POS, player);
        if (!(boolean) read(Member.HAS_CHUNK, level, pos)) {
            return null;
        }
        Optional<?> key = read(Member.UNWRAP, read(Member.BIOME, level, pos));
        if (key.isEmpty()) {
            return null;
        }
        String languageKey = read(Member.LANG_KEY, read(Member.LOCATION, key.get()), "biome");
        return read(Member.STRING, read(Member.TRANSLATE, languageKey));
    }

    @Override
    public PlayerState playerState() {
        Object player = player();
        if (position == null || player == null) {
            return null;
        }
        Object level = level();
        return position.read(player, biomeName(player, level),
                resource(read(Member.LOCATION, read(Member.DIMENSION, level))));
    }

    @Override
    public ItemState[] armor() {
        Object player = player();
        if (items == null || player == null) {
            return new ItemState[0];
        }
        return items.armor(slot -> read(Member.EQUIPPED, player, read(ARMOR_SLOTS[slot])));
    }

    @Override
    public List<PotionState> potions() {
        return effects == null ? List.of() : effects.read(player());
    }

    @Override
    public int ping() {
        Object player = player();
        if (!ping || player == null) {
            return -1;
        }
        Object connection = read(Member.CONNECTION, client);
        if (connection == null) {
            return -1;
        }
        // The status ping is used first, in multiplayer only; a negative value falls back to the
        // latency in the player's info entry.
        int measured = statusPing != null && !isSingleplayer()
                ? statusPing.value(connection) : -1;
        if (measured >= 0) {
            return measured;
        }
        Object info = read(Member.INFO, connection, read(Member.UUID, player));
        return info == null ? -1 : (int) read(Member.LATENCY, info);
    }

    public SessionEvents pingEvents(SessionEvents events) {
        return statusPing == null ? events : statusPing.events(events);
    }

    public void closePing() {
        if (statusPing != null) {
            statusPing.close();
        }
    }

    @Override
    public String serverAddress() {
        // Null in singleplayer, outside a world, or when the server-address group did not resolve.
        if (!server || !isInWorld() || isSingleplayer()) {
            return null;
        }
        Object data = read(Member.SERVER, client);
        return data == null ? null : read(Member.ADDRESS, data);
    }

    void restoreGamma() {
        if (gammaPort != null) {
            gammaPort.restoreGamma();
        }
    }
}
