/*
 * Reads the running 26.2 or 26.3 client through the members named in Member, each bound once by
 * name and cached, and reports that state as GameAccess plus optional feature ports. The constructor binds
 * a required core and fails when any of it is missing; the optional groups and snapshots are then
 * tried one by one, and one that cannot resolve is logged and left off. Accessors read the player,
 * level, window and connection on demand and answer null, -1 or empty without a player. The
 * open screen belongs to the Gui in these releases, and the session reaches members through call.
 */
package neutron.adapter.mc262.game;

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
import neutron.spi.state.ItemState;
import neutron.spi.state.PlayerState;
import neutron.spi.state.PotionState;

/** The Minecraft 26.2 and 26.3 client seen as GameAccess. */
public final class Mc262Game implements GameAccess {
    /** Indexed by the slot Snapshots.Items passes to armor: 0 is HEAD and 3 is FEET. */
    private static final Member[] ARMOR_SLOTS = {Member.HEAD, Member.CHEST, Member.LEGS, Member.FEET};

    private final EnumMap<Member, MethodHandle> handles = new EnumMap<>(Member.class);
    private final MemberBindings bindings;
    private final Host host;
    private final PackAssets packAssets = new PackAssets(getClass().getClassLoader());
    private final Object client;
    private final ClientScheduler scheduler;
    private final StatusPing statusPing;
    private final PlayerContextPort playerContext = new PlayerContextPort(this::level, this::player);
    private final OptionalPorts ports = new OptionalPorts();
    /** Each stays null when its group failed to resolve; the accessors check before use. */
    private final Snapshots.Player position;
    private final Snapshots.Items items;
    private final Snapshots.Effects effects;
    private final boolean biome, ping, server, name;
    /** Set by the GammaAccess factory, so it stays null when that port failed. */
    private GammaPort gammaPort;

    public Mc262Game(Host host, NameResolver names) {
        this.host = host;
        bindings = new MemberBindings(host, names);
        // Names bound against another Minecraft class than the detected one would be wrong
        // everywhere.
        if (bindings.type("net/minecraft/client/Minecraft") != host.clientClass())
            throw new IllegalArgumentException("Minecraft class differs from detected client");
        require(Member.INSTANCE, Member.PLAYER, Member.LEVEL, Member.GUI, Member.SCREEN, Member.FPS,
            Member.WINDOW, Member.SCALE, Member.LOCAL, Member.WIDTH, Member.HEIGHT,
            Member.GUI_WIDTH, Member.GUI_HEIGHT);
        client = Objects.requireNonNull(call(Member.INSTANCE), "Minecraft singleton");
        if (!host.clientClass().isInstance(client))
            throw new IllegalStateException("Unexpected Minecraft singleton");
        scheduler = new ClientScheduler(bindings, client);

        name = group("player name", Member.NAME);
        ping = group("latency", Member.CONNECTION, Member.UUID, Member.INFO, Member.LATENCY);
        // The status ping gets the connection only in a multiplayer world.
        statusPing = ping ? optional("status ping", () -> new StatusPing(host.releaseId(), bindings,
            () -> isInWorld() && !isSingleplayer() ? call(Member.CONNECTION, client) : null,
            this::serverAddress)) : null;
        server = group("server address", Member.SERVER, Member.ADDRESS);
        biome = group("biome", Member.POS, Member.LOADED, Member.BIOME, Member.KEY, Member.ID,
            Member.LANGUAGE_KEY, Member.TRANSLATE, Member.TEXT);
        position = optional("position", () -> {
            require(Member.DIMENSION, Member.ID, Member.ID_STRING);
            return new Snapshots.Player(bindings);
        });
        // Item ids come from the stack's type holder and effect ids from the effect holder, both
        // through their resource key; names are the display text.
        items = optional("armor", () -> {
            require(Member.HEAD, Member.CHEST, Member.LEGS, Member.FEET, Member.EQUIPPED,
                Member.ITEM_HOLDER, Member.KEY, Member.ID, Member.ID_STRING, Member.HOVER, Member.TEXT);
            return new Snapshots.Items(bindings,
                stack -> holderId(call(Member.ITEM_HOLDER, stack)),
                stack -> call(Member.TEXT, call(Member.HOVER, stack)));
        });
        effects = optional("effects", () -> {
            require(Member.EFFECT, Member.KEY, Member.ID, Member.ID_STRING, Member.VALUE,
                Member.EFFECT_NAME, Member.TEXT);
            return new Snapshots.Effects(bindings,
                effect -> holderId(call(Member.EFFECT, effect)),
                effect -> call(Member.TEXT, call(Member.EFFECT_NAME,
                    call(Member.VALUE, call(Member.EFFECT, effect)))));
        });
        // A port whose factory cannot resolve is only logged; the others keep working.
        ports.bind(FoodValues.class, () -> FoodValuesPort.components(bindings, this::player),
            e -> host.log("Food values unavailable", e));
        ports.bind(ChatOutput.class, () -> ChatOutputPort.bind(bindings, client),
            e -> host.log("Auto Text Hotkey unavailable", e));
        if (items != null) {
            ports.bind(TrackedInventory.class, () -> new TrackedInventoryPort(
                bindings, this::level, this::player, items, false),
                e -> host.log("Item Tracker unavailable", e));
        }
        if (items != null && effects != null) {
            CounterInventory.bind(ports, bindings, this::player, items, effects, false,
                e -> host.log("Inventory counters unavailable", e));
        }
        ports.bind(PackOrganizerAccess.class, () -> new PackOrganizerPort(
            bindings, client, this::currentScreen, false),
            e -> host.log("Pack Organizer unavailable", e));
        ports.bind(SelectedPackAccess.class, () -> new PackSelection(bindings, client, packAssets, host),
            e -> host.log("Pack display unavailable", e));
        ports.bind(QuickplayAccess.class, () -> new QuickplayPort(
            bindings, client, this, scheduler, this::level, true),
            e -> host.log("Quickplay unavailable", e));
        ports.bind(PlayerViewAccess.class, () -> new PlayerViewPort(bindings, client, this::player),
            e -> host.log("View Angles motion and perspective unavailable", e));
        ports.bind(G2mMumblePose.class, () -> new MumblePosePort(bindings, this::player),
            e -> host.log("Mumble Link unavailable", e));
        ports.bind(G2mHorse.class, () -> new HorseStatsPort(bindings, client, this::level,
            this::player, "equine", "net/minecraft/core/Holder"),
            e -> host.log("Horse Stats unavailable", e));
        ports.bind(UseDelayAccess.class, () -> new UseDelayPort(bindings, client),
            e -> host.log("Fast Use unavailable", e));
        ports.bind(GammaAccess.class, () -> gammaPort = new GammaPort(bindings, client, false, host, names),
            e -> host.log("Gamma unavailable", e));
    }

    /** Binds each member once; a failure leaves nothing cached and reaches the caller. */
    private void require(Member... members) {
        for (Member member : members) {
            handles.computeIfAbsent(member, m -> bindings.bind(m.symbol, kind(m)).asFixedArity());
        }
    }

    /** A symbol with a descriptor in parentheses is a method, any other a field. */
    private static MemberBindings.Kind kind(Member member) {
        boolean method = member.symbol.indexOf('(') >= 0;
        if (member.isStatic) return method ? MemberBindings.Kind.STATIC : MemberBindings.Kind.GET_STATIC;
        return method ? MemberBindings.Kind.VIRTUAL : MemberBindings.Kind.GET;
    }

    /** Instance members take their receiver as the first argument. */
    @SuppressWarnings("unchecked")
    <T> T call(Member member, Object... arguments) {
        return (T) MemberBindings.call(handles.get(member), arguments);
    }

    private <T> T optional(String feature, Supplier<T> factory) {
        try {
            return factory.get();
        } catch (UnresolvedSymbolException unavailable) {
            host.log(host.releaseId() + " " + feature + " unavailable", unavailable);
            return null;
        }
    }

    private boolean group(String feature, Member... required) {
        try {
            require(required);
            return true;
        } catch (UnresolvedSymbolException unavailable) {
            host.log(host.releaseId() + " " + feature + " unavailable", unavailable);
            return false;
        }
    }

    /** The holder's key as text, or null when the holder has none. */
    private String holderId(Object holder) {
        Optional<?> key = call(Member.KEY, holder);
        return key.isEmpty() ? null : call(Member.ID_STRING, call(Member.ID, key.get()));
    }

    public ClassLoader assets() {
        return packAssets;
    }

    public Object minecraft() {
        return client;
    }

    public ClientScheduler clientThread() {
        return scheduler;
    }

    public Object level() {
        return call(Member.LEVEL, client);
    }

    public Object player() {
        return level() == null ? null : call(Member.PLAYER, client);
    }

    public Object window() {
        return call(Member.WINDOW, client);
    }

    private Object currentScreen() {
        return call(Member.SCREEN, call(Member.GUI, client));
    }

    /** Drops the cached pack metadata and icons, so they are read again. */
    public void invalidatePackAssets() {
        packAssets.clear();
    }

    @Override public <T> Optional<T> feature(Class<T> type) {
        if (type == ScopedGammaAccess.class || type == OwnedGammaAccess.class)
            return Optional.ofNullable(gammaPort).map(type::cast);
        if (type == G2mPlayerContext.class && position != null) return Optional.of(type.cast(playerContext));
        return ports.feature(type);
    }

    @Override public boolean isInWorld() {
        return player() != null;
    }

    @Override public boolean isScreenOpen() {
        return currentScreen() != null;
    }

    @Override public int fps() {
        return call(Member.FPS, client);
    }

    @Override public String playerName() {
        Object player = player();
        return name && player != null ? call(Member.NAME, player) : null;
    }

    @Override public boolean isSingleplayer() {
        return call(Member.LOCAL, client);
    }

    @Override public double guiScale() {
        return (int) call(Member.SCALE, window());
    }

    /** Window size in pixels and in GUI units. */
    public record Size(int width, int height, int guiWidth, int guiHeight) {
        /** A GUI x in window pixels; 0 while the GUI width is not positive. */
        float pixelX(double x) {
            return guiWidth > 0 ? (float) (x * width / guiWidth) : 0f;
        }

        float pixelY(double y) {
            return guiHeight > 0 ? (float) (y * height / guiHeight) : 0f;
        }
    }

    public Size size() {
        Object window = window();
        return new Size(call(Member.WIDTH, window), call(Member.HEIGHT, window),
            call(Member.GUI_WIDTH, window), call(Member.GUI_HEIGHT, window));
    }

    /** Closes an open key-binds screen, so it shows newly registered controls when reopened. */
    Runnable controlsInvalidator() {
        Class<?> controls = bindings.type("net/minecraft/client/gui/screens/options/controls/KeyBindsScreen");
        require(Member.SET_SCREEN);
        return () -> {
            if (controls.isInstance(currentScreen())) call(Member.SET_SCREEN, call(Member.GUI, client), null);
        };
    }

    /** The biome's translated name, or null when unknown or not loaded. */
    private String biomeName(Object player, Object level) {
        if (!biome) return null;
        Object pos = call(Member.POS, player);
        if (!(boolean) call(Member.LOADED, level, pos)) return null;
        Optional<?> key = call(Member.KEY, call(Member.BIOME, level, pos));
        if (key.isEmpty()) return null;
        String language = call(Member.LANGUAGE_KEY, call(Member.ID, key.get()), "biome");
        return call(Member.TEXT, call(Member.TRANSLATE, language));
    }

    @Override public PlayerState playerState() {
        Object player = player();
        if (position == null || player == null) return null;
        Object level = level();
        return position.read(player, biomeName(player, level),
            call(Member.ID_STRING, call(Member.ID, call(Member.DIMENSION, level))));
    }

    @Override public ItemState[] armor() {
        Object player = player();
        if (items == null || player == null) return new ItemState[0];
        return items.armor(slot -> call(Member.EQUIPPED, player, call(ARMOR_SLOTS[slot])));
    }

    @Override public List<PotionState> potions() {
        return effects == null ? List.of() : effects.read(player());
    }

    /**
     * A status-ping reading in multiplayer first, then the latency in the player's info; -1
     * without a player, connection or info.
     */
    @Override public int ping() {
        Object player = player();
        if (!ping || player == null) return -1;
        Object connection = call(Member.CONNECTION, client);
        if (connection == null) return -1;
        int measured = statusPing != null && !isSingleplayer() ? statusPing.value(connection) : -1;
        if (measured >= 0) return measured;
        Object info = call(Member.INFO, connection, call(Member.UUID, player));
        return info == null ? -1 : (int) call(Member.LATENCY, info);
    }

    public SessionEvents pingEvents(SessionEvents events) {
        return statusPing == null ? events : statusPing.events(events);
    }

    public void closePing() {
        if (statusPing != null) statusPing.close();
    }

    public void closePlayerContext() {
        playerContext.close();
    }

    /** Null in singleplayer, outside a world or when the address members did not resolve. */
    @Override public String serverAddress() {
        if (!server || !isInWorld() || isSingleplayer()) return null;
        Object data = call(Member.SERVER, client);
        return data == null ? null : call(Member.ADDRESS, data);
    }

    void restoreGamma() {
        if (gammaPort != null) gammaPort.restoreGamma();
    }
}
