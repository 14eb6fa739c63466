/*
 * Reads the running client's state through method handles resolved by name, and exposes it as
 * GameAccess plus optional feature ports. The constructor binds a core set of members and fails if
 * any of them is missing. It then tries each optional group and snapshot, logging and disabling
 * only the ones that cannot resolve, and registers feature factories in OptionalPorts. The
 * accessors read the player, level, window and connection on demand, and return null, -1 or empty
 * values when no player or feature is present. The gamma port is captured from its factory, so
 * feature can also serve the scoped and owned gamma views.
 */
package neutron.adapter.mc12111.game;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.function.Supplier;

import neutron.adapter.common.binding.ChatOutputPort;
import neutron.adapter.common.binding.ClientScheduler;
import neutron.adapter.common.binding.CounterInventory;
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
import neutron.spi.port.PlaytimeAccess;
import neutron.spi.port.QuickplayAccess;
import neutron.spi.port.ScopedGammaAccess;
import neutron.spi.port.SelectedPackAccess;
import neutron.spi.port.TrackedInventory;
import neutron.spi.port.UseDelayAccess;
import neutron.spi.port.WorldDayAccess;
import neutron.spi.state.ItemState;
import neutron.spi.state.PlayerState;
import neutron.spi.state.PotionState;

public final class Mc12111Game implements GameAccess {
    /**
     * Indexed by the slot number that Snapshots.Items passes to armor: 0 is HEAD and 3 is FEET.
     * The member read at that index is the slot value given to EQUIPPED.
     */
    private static final Member[] ARMOR_SLOTS = {
            Member.HEAD, Member.CHEST, Member.LEGS, Member.FEET
    };

    /**
     * Holds the cached handles used by this class, while bindings is the raw resolver handed to
     * the port and snapshot classes.
     */
    private final Bindings members;
    private final MemberBindings bindings;
    private final Host host;
    private final PackAssets packAssets = new PackAssets(getClass().getClassLoader());
    private final Object client;
    private final StatusPing statusPing;
    private final ClientScheduler scheduler;
    /**
     * Reads level and player lazily through method references. feature returns it only when the
     * position snapshot resolved.
     */
    private final PlayerContextPort playerContext =
            new PlayerContextPort(this::level, this::player);
    private final OptionalPorts ports = new OptionalPorts();
    /**
     * Each of these three stays null when its optional group failed to resolve, and the accessors
     * check for that before use.
     */
    private final Snapshots.Player position;

    private final Snapshots.Items items;
    private final Snapshots.Effects effects;
    private final boolean biome;
    private final boolean ping;
    private final boolean server;
    private final boolean name;
    /**
     * Assigned as a side effect of the GammaAccess factory, so it stays null until that factory
     * succeeds.
     */
    private GammaPort gammaPort;

    public Mc12111Game(Host host, NameResolver names) {
        this.host = host;
        bindings = new MemberBindings(host, names);
        members = new Bindings(bindings);
        // The resolved client class must be the same Class object the host detected. Otherwise
        // every later name would be bound against a different class.
        if (bindings.type("net/minecraft/client/Minecraft") != host.clientClass()) {
            throw new IllegalArgumentException("Minecraft class differs from detected client");
        }
        // These core members are required outside group or optional, so an unresolved one aborts
        // construction instead of disabling a single feature.
        members.require(Member.INSTANCE, Member.PLAYER, Member.LEVEL,
                Member.SCREEN, Member.FPS, Member.WINDOW,
                Member.GUI_SCALE, Member.SINGLE, Member.WIDTH, Member.HEIGHT,
                Member.GUI_WIDTH, Member.GUI_HEIGHT);
        // INSTANCE is read with no receiver and must be non-null and of the detected client class.
        client = Objects.requireNonNull(members.read(Member.INSTANCE), "Minecraft singleton");
        if (!host.clientClass().isInstance(client)) {
            throw new IllegalStateException("Unexpected Minecraft singleton");
        }
        scheduler = new ClientScheduler(bindings, client);

        // Each group flag becomes false, with a log entry, when any of its members cannot be
        // resolved. Members bound before the failing one stay cached.
        name = group("player name", Member.NAME);
        ping = group("latency", Member.CONNECTION, Member.UUID, Member.INFO, Member.LATENCY);
        // Created only when the latency group resolved. Its connection supplier yields the
        // client's connection only in a multiplayer world and null otherwise.
        statusPing = ping ? optional("status ping", () -> new StatusPing(host.releaseId(),
                bindings, () -> isInWorld() && !isSingleplayer()
                ? members.read(Member.CONNECTION, client) : null,
                this::serverAddress)) : null;
        server = group("server address", Member.SERVER, Member.ADDRESS);
        biome = group("biome", Member.POS, Member.LOADED, Member.BIOME, Member.KEY,
                Member.IDENTIFIER, Member.LANGUAGE_KEY, Member.TRANSLATE, Member.TEXT);
        position = optional("position", () -> {
            members.require(Member.DIMENSION, Member.IDENTIFIER);
            return new Snapshots.Player(bindings);
        });
        items = optional("armor", () -> {
            members.require(Member.HEAD, Member.CHEST, Member.LEGS, Member.FEET,
                    Member.EQUIPPED, Member.ITEM_REGISTRY, Member.ITEM,
                    Member.REGISTRY_KEY, Member.ITEM_NAME, Member.TEXT);
            // An item id comes from REGISTRY_KEY, called on the item registry with the stack's
            // item. The display name is the TEXT of the stack's ITEM_NAME.
            return new Snapshots.Items(bindings,
                    stack -> resource(members.read(Member.REGISTRY_KEY,
                            members.read(Member.ITEM_REGISTRY),
                            members.read(Member.ITEM, stack))),
                    stack -> (String) members.read(Member.TEXT,
                            members.read(Member.ITEM_NAME, stack)));
        });
        effects = optional("effects", () -> {
            members.require(Member.EFFECT, Member.EFFECT_ID, Member.VALUE,
                    Member.EFFECT_NAME, Member.TEXT);
            // An effect id is read from the effect instance's EFFECT. Its name goes through VALUE,
            // then EFFECT_NAME, then TEXT.
            return new Snapshots.Effects(bindings,
                    effect -> (String) members.read(Member.EFFECT_ID,
                            members.read(Member.EFFECT, effect)),
                    effect -> {
                        Object effectType = members.read(Member.VALUE,
                                members.read(Member.EFFECT, effect));
                        return (String) members.read(Member.TEXT,
                                members.read(Member.EFFECT_NAME, effectType));
                    });
        });
        // Each factory passed to ports.bind reports its failure to the paired handler, which only
        // logs, so a failed port leaves the rest working.
        ports.bind(FoodValues.class, this::foodValues,
                e -> host.log("Food values unavailable", e));
        ports.bind(PlaytimeAccess.class, this::playtime,
                e -> host.log("Playtime unavailable", e));
        ports.bind(ChatOutput.class, () -> ChatOutputPort.bind(bindings, client),
                error -> host.log("Auto Text Hotkey unavailable", error));
        ports.bind(WorldDayAccess.class, () -> {
            members.require(Member.DAY_TIME);
            // Days are counted with floorDiv: a day time of 50000 gives 2, and -1 gives -1 rather
            // than 0. The result is empty without a level.
            return () -> {
                Object level = level();
                return level == null ? OptionalLong.empty()
                        : OptionalLong.of(Math.floorDiv(
                        (Long) members.read(Member.DAY_TIME, level), 24000L));
            };
        }, e -> host.log("World day unavailable", e));
        // The item tracker needs the armor snapshot, and the inventory counters also need the
        // effects snapshot.
        if (items != null) {
            ports.bind(TrackedInventory.class, () -> new TrackedInventoryPort(
                    bindings, this::level, this::player, items, false),
                    error -> host.log("Item Tracker unavailable", error));
        }
        if (items != null && effects != null) {
            CounterInventory.bind(ports, bindings, this::player, items, effects, false,
                    error -> host.log("Inventory counters unavailable", error));
        }
        ports.bind(PackOrganizerAccess.class, () -> new PackOrganizerPort(
                bindings, client, () -> members.read(Member.SCREEN, client), false),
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
                        this::player, "equine", "net/minecraft/core/Holder"),
                error -> host.log("Horse Stats unavailable", error));
        ports.bind(UseDelayAccess.class, () -> new UseDelayPort(bindings, client),
                error -> host.log("Fast Use unavailable", error));
        // The assignment inside the factory is what lets feature hand out the gamma port for
        // ScopedGammaAccess and OwnedGammaAccess.
        ports.bind(GammaAccess.class, () ->
                        gammaPort = new GammaPort(bindings, client, false, host, names),
                e -> host.log("Gamma unavailable", e));
    }

    private FoodValues foodValues() {
        // Binds its members when the factory runs, so an unresolved one fails the FoodValues port
        // as a whole.
        members.require(Member.FOOD_DATA, Member.SATURATION, Member.MAIN_HAND,
                Member.FOOD, Member.COMPONENT, Member.NUTRITION, Member.FOOD_SATURATION);
        return new FoodValues() {
            @Override
            public float saturation() {
                Object player = player();
                // Saturation is NaN while there is no player.
                return player == null ? Float.NaN : (float) members.read(
                        Member.SATURATION,
                        members.read(Member.FOOD_DATA, player));
            }

            @Override
            public HeldFood heldFood() {
                Object player = player();
                if (player == null) {
                    return null;
                }
                Object stack = members.read(Member.MAIN_HAND, player);
                Object food = members.read(Member.FOOD);
                // COMPONENT looks up the food component on the main-hand stack. A null result
                // means the held item is not food, so heldFood returns null.
                Object properties = members.read(Member.COMPONENT, stack, food);
                return properties == null ? null : new HeldFood(
                        (int) members.read(Member.NUTRITION, properties),
                        (float) members.read(Member.FOOD_SATURATION, properties));
            }
        };
    }

    private PlaytimeAccess playtime() {
        members.require(Member.CONNECTION, Member.PEER_CONNECTION, Member.PEER,
                Member.DIRECTORY);
        return new PlaytimeAccess() {
            @Override
            public Object connection() {
                Object listener = members.read(Member.CONNECTION, client);
                return listener == null ? null
                        : members.read(Member.PEER_CONNECTION, listener);
            }

            @Override
            public String peerAddress() {
                Object channel = connection();
                if (channel == null || !(members.read(Member.PEER, channel)
                        instanceof InetSocketAddress peer)) {
                    return null;
                }
                String address = peer.getAddress() == null
                        ? peer.getHostString() : peer.getAddress().getHostAddress();
                if (address.contains(":") && !address.startsWith("[")) {
                    address = "[" + address + "]";
                }
                return address + ":" + peer.getPort();
            }

            @Override
            public Path gameDirectory() {
                return ((File) members.read(Member.DIRECTORY, client)).toPath();
            }
        };
    }

    /**
     * Only UnresolvedSymbolException is turned into a logged null. Any other exception from the
     * factory escapes the constructor.
     */
    private <T> T optional(String feature, Supplier<T> factory) {
        try {
            return factory.get();
        } catch (UnresolvedSymbolException unavailable) {
            host.log("1.21.11 " + feature + " unavailable", unavailable);
            return null;
        }
    }

    private boolean group(String feature, Member... required) {
        try {
            members.require(required);
            return true;
        } catch (UnresolvedSymbolException unavailable) {
            host.log("1.21.11 " + feature + " unavailable", unavailable);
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
        return members.read(Member.LEVEL, client);
    }

    public Object window() {
        return members.read(Member.WINDOW, client);
    }

    public ClientScheduler clientThread() {
        return scheduler;
    }

    @Override
    public <T> Optional<T> feature(Class<T> type) {
        // The gamma views are served straight from gammaPort, and stay empty while it is null.
        if (type == ScopedGammaAccess.class || type == OwnedGammaAccess.class) {
            return Optional.ofNullable(gammaPort).map(type::cast);
        }
        // Player context is offered only when the position snapshot resolved. Every other type is
        // answered by the registered ports.
        if (type == G2mPlayerContext.class && position != null) {
            return Optional.of(type.cast(playerContext));
        }
        return ports.feature(type);
    }

    public Object player() {
        // A null level means no player, and PLAYER is then not read at all.
        return level() == null ? null : members.read(Member.PLAYER, client);
    }

    private String resource(Object location) {
        return location == null ? null : location.toString();
    }

    /**
     * KEY yields an Optional, and an empty one means the holder has no identifier.
     */
    private Object holderLocation(Object holder) {
        Optional<?> key = (Optional<?>) members.read(Member.KEY, holder);
        return key.isEmpty() ? null : members.read(Member.IDENTIFIER, key.get());
    }

    @Override
    public boolean isInWorld() {
        return player() != null;
    }

    @Override
    public boolean isScreenOpen() {
        return members.read(Member.SCREEN, client) != null;
    }

    @Override
    public boolean isSingleplayer() {
        return (boolean) members.read(Member.SINGLE, client);
    }

    public int fps() {
        return (int) members.read(Member.FPS, client);
    }

    public double guiScale() {
        // The scale is read as an int and widened to double.
        return (int) members.read(Member.GUI_SCALE, window());
    }

    public String playerName() {
        Object player = player();
        return name && player != null ? (String) members.read(Member.NAME, player) : null;
    }

    public record Size(int width, int height, int guiWidth, int guiHeight) {
        /**
         * Converts a GUI coordinate to window pixels. With width 1920 and guiWidth 480, x = 100
         * gives 400.0. A non-positive GUI size gives 0.
         */
        float pixelX(double x) {
            return guiWidth > 0 ? (float) (x * width / guiWidth) : 0f;
        }

        float pixelY(double y) {
            return guiHeight > 0 ? (float) (y * height / guiHeight) : 0f;
        }
    }

    public Size size() {
        Object window = window();
        return new Size((int) members.read(Member.WIDTH, window),
                (int) members.read(Member.HEIGHT, window),
                (int) members.read(Member.GUI_WIDTH, window),
                (int) members.read(Member.GUI_HEIGHT, window));
    }

    Runnable controlsInvalidator() {
        // The screen class and SET_SCREEN are resolved when the invalidator is created, so a
        // missing one fails this call rather than the returned runnable. The runnable invokes
        // SET_SCREEN with null only while a KeyBindsScreen is open.
        Class<?> controls = bindings.type("net/minecraft/client/gui/screens/options/controls/KeyBindsScreen");
        members.require(Member.SET_SCREEN);
        return () -> {
            if (controls.isInstance(members.read(Member.SCREEN, client))) {
                members.read(Member.SET_SCREEN, client, null);
            }
        };
    }

    private String biomeName(Object player, Object level) {
        // Returns null when the biome group is unavailable, when the player's position is not
        // loaded, or when the biome holder has no key. Otherwise the location's "biome" language
        // key is translated into display text.
        if (!biome) {
            return null;
        }
        Object pos = members.read(Member.POS, player);
        if (!(boolean) members.read(Member.LOADED, level, pos)) {
            return null;
        }
        Object location = holderLocation(members.read(Member.BIOME, level, pos));
        if (location == null) {
            return null;
        }
        String key = (String) members.read(Member.LANGUAGE_KEY, location, "biome");
        return (String) members.read(Member.TEXT, members.read(Member.TRANSLATE, key));
    }

    public PlayerState playerState() {
        Object player = player();
        if (position == null || player == null) {
            return null;
        }
        Object level = level();
        // The dimension is passed as the string form of its identifier, or null when that
        // identifier is null.
        return position.read(player, biomeName(player, level),
                resource(members.read(Member.IDENTIFIER,
                        members.read(Member.DIMENSION, level))));
    }

    public ItemState[] armor() {
        Object player = player();
        if (items == null || player == null) {
            // A fresh empty array stands for no armor data, both when the snapshot is missing and
            // when there is no player.
            return new ItemState[0];
        }
        return items.armor(slot -> members.read(Member.EQUIPPED, player,
                members.read(ARMOR_SLOTS[slot])));
    }

    public List<PotionState> potions() {
        return effects == null ? List.of() : effects.read(player());
    }

    public int ping() {
        Object player = player();
        if (!ping || player == null) {
            return -1;
        }
        Object connection = members.read(Member.CONNECTION, client);
        if (connection == null) {
            return -1;
        }
        // A status-ping measurement is used first, in multiplayer only. A negative measurement
        // falls back to the latency in the connection's player info, looked up by the player's
        // UUID, and no info gives -1.
        int measured = statusPing != null && !isSingleplayer()
                ? statusPing.value(connection) : -1;
        if (measured >= 0) {
            return measured;
        }
        Object info = members.read(Member.INFO, connection,
                members.read(Member.UUID, player));
        return info == null ? -1 : (int) members.read(Member.LATENCY, info);
    }

    public SessionEvents pingEvents(SessionEvents events) {
        // Without status pinging, the given events are returned unwrapped.
        return statusPing == null ? events : statusPing.events(events);
    }

    public void closePing() {
        if (statusPing != null) {
            statusPing.close();
        }
    }

    public String serverAddress() {
        // Null in singleplayer, outside a world, or when the server-address group did not resolve.
        if (!server || !isInWorld() || isSingleplayer()) {
            return null;
        }
        Object data = members.read(Member.SERVER, client);
        return data == null ? null : (String) members.read(Member.ADDRESS, data);
    }

    void restoreGamma() {
        if (gammaPort != null) {
            gammaPort.restoreGamma();
        }
    }
}
