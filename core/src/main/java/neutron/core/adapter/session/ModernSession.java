/*
 * The core's side of a modern session. As SessionEvents it routes what the adapter reports (ticks,
 * keys with their modifiers, typed text, pointer and scroll, HUD and menu frames, closed screens,
 * resource reloads) into the in-game UI; as the core's GameAccess it answers from the adapter's
 * game, screens, input and ports, and hands the UI's text family to the adapter's render backend.
 * The UI draws each HUD and menu frame on the canvas the render backend lends for it, begun when
 * the UI first asks and ended when the frame's drawing returns. The core's control keys go into the
 * game's Controls through the adapter's input. As a TextEditor it tells where the menu's caret is.
 * While the replay screen a viewer opened is current, its frames, keys, text, pointer and wheel go to
 * that viewer instead.
 * Pointer positions arrive in framebuffer pixels and are handed on in GUI units of the last frame.
 */
package neutron.core.adapter.session;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import neutron.core.game.ControlKey;
import neutron.core.game.GameAccess;
import neutron.core.game.InputControls;
import neutron.core.game.ItemState;
import neutron.core.game.PlayerState;
import neutron.core.game.PotionState;
import neutron.core.game.RenderAccess;
import neutron.core.module.mods.itemcounter.ItemCounterInventory;
import neutron.core.module.mods.itemtracker.ItemTrackerInventory;
import neutron.core.module.mods.saturation.SaturationAccess;
import neutron.core.module.Module;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.replay.spi.ReplayScreenHost;
import neutron.core.ui.InGameUi;
import neutron.core.ui.LegacyTextInput;
import neutron.core.ui.NeutronUi;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.InputBackend;
import neutron.spi.QuickplayKeyEvents;
import neutron.spi.ScreenKeyEvents;
import neutron.spi.ScreenKind;
import neutron.spi.VersionAdapter;
import neutron.spi.port.ChatOutput;
import neutron.spi.port.ConsumableInventory;
import neutron.spi.port.CrosshairTargetAccess;
import neutron.spi.port.FlyBoostAccess;
import neutron.spi.port.FoodValues;
import neutron.spi.port.G2mHorse;
import neutron.spi.port.G2mInventory;
import neutron.spi.port.G2mPlayerContext;
import neutron.spi.port.GammaAccess;
import neutron.spi.port.LocatorTeammates;
import neutron.spi.port.PlayerViewAccess;
import neutron.spi.port.PlaytimeAccess;
import neutron.spi.port.QuickplayAccess;
import neutron.spi.port.SelectedPackAccess;
import neutron.spi.port.TextEditor;
import neutron.spi.port.ToggleSprintAccess;
import neutron.spi.port.TrackedInventory;
import neutron.spi.port.UseDelayAccess;
import neutron.spi.port.WorldDayAccess;

public final class ModernSession implements ScreenKeyEvents, QuickplayKeyEvents, TextEditor, GameAccess {
    private final VersionAdapter adapter;
    /** Null until the UI is built; the game's events before then are dropped. */
    private volatile InGameUi ui;
    private volatile Frame frame;
    /** The frame whose drawing runs, and the canvas lent for it once the UI asked. */
    private Frame drawing;
    private Canvas lent;
    /** Modifier bits of the screen key being handed on (1 Shift, 2 Ctrl, 4 Alt), or -1 between keys. */
    private volatile int modifiers = -1;
    private boolean sprint, sneak;
    private volatile Supplier<String> family;
    private String appliedFamily;
    /** The replay viewer while the replay screen it opened is up. */
    private volatile ReplayScreenHost replayHost;

    public ModernSession(VersionAdapter adapter, Function<GameAccess, InGameUi> ui) {
        this(adapter);
        this.ui = ui.apply(this);
    }

    private ModernSession(VersionAdapter adapter) {
        this.adapter = adapter;
        LegacyTextInput.held(this::held);
    }

    /**
     * A session whose hooks are installed before its UI is built, so the modules find the ports
     * that the installed hooks serve.
     */
    public static ModernSession install(VersionAdapter adapter, Function<GameAccess, InGameUi> ui) throws Exception {
        ModernSession session = new ModernSession(adapter);
        session.install();
        session.ui = ui.apply(session);
        return session;
    }

    /** The menu built over this session, or null before it is built. */
    NeutronUi neutron() { return ui instanceof NeutronUi neutron ? neutron : null; }

    /** Installs the adapter's hooks with this session as their events. */
    private void install() throws Exception { adapter.hooks().install(this); }

    /**
     * Lets the adapter finish pending work, restores the game and frees the UI, which saves the
     * config. Restoring runs on the client thread before the wait for that pending work, which the
     * same thread finishes: where it has stopped (the exit came after it), restoring fails at once
     * and the close does not wait for it.
     */
    public void close() throws Exception {
        try {
            CompletableFuture<?> pending = adapter.prepareClose();
            adapter.hooks().restore();
            pending.get();
            adapter.close();
        } finally {
            if (ui != null) ui.dispose();
        }
    }

    // SessionEvents: the game reports, the UI hears.

    /** A backend that polls its keys delivers their presses first, so the UI's tick takes them. */
    @Override public void tick() {
        if (ui == null) return;
        adapter.input().tick();
        ui.onTick();
    }

    @Override public void key(int binding, boolean pressed, boolean repeat) {
        if (!pressed || ui == null) return;
        if (replayScreen()) replayHost.keyTyped((char) 0, binding);
        else if (isClickGuiOpen()) ui.keyTyped((char) 0, binding);
        else if (!repeat) ui.onKeyPressed(binding);
    }

    /** The modifiers go with the key, so the menu's text fields see Shift and Ctrl. */
    @Override public void screenKey(int binding, boolean pressed, boolean repeat, int modifiers) {
        this.modifiers = modifiers;
        try {
            key(binding, pressed, repeat);
        } finally {
            this.modifiers = -1;
        }
    }

    /** A modifier key (LWJGL 2 code) is held as the screen key being handed on says, else as the game's input has it. */
    private boolean held(int key) {
        int bits = modifiers;
        if (bits < 0) return adapter.input().down(key);
        int bit = key == 42 || key == 54 ? 1 : key == 29 || key == 157 ? 2 : key == 56 || key == 184 ? 4 : 0;
        return (bits & bit) != 0;
    }

    /**
     * A key the game keeps for itself (F2) goes to the open menu instead, so it can be typed or
     * bound there; with the menu closed it stays the game's.
     */
    @Override public boolean consumeNativeKey(int binding, boolean pressed, boolean repeat, int modifiers) {
        if (!isClickGuiOpen()) return false;
        screenKey(binding, pressed, repeat, modifiers);
        return true;
    }

    /** The Quickplay join key is the core's, so the game's key on the same code stays idle. */
    @Override public boolean claimsQuickplayKey(int binding) {
        Module quickplay = ui instanceof NeutronUi neutron ? neutron.getModuleManager().get("Quickplay") : null;
        return binding != 0 && quickplay != null && quickplay.isEnabled()
                && quickplay.getSetting("Join Key") instanceof KeybindSetting join && join.get() == binding;
    }

    @Override public void text(int codePoint) {
        if (ui == null || !Character.isBmpCodePoint(codePoint)) return;
        if (replayScreen()) replayHost.keyTyped((char) codePoint, 0);
        else if (isClickGuiOpen()) ui.keyTyped((char) codePoint, 0);
    }

    @Override public void pointer(float x, float y, int button, boolean pressed) {
        if (ui == null) return;
        if (replayScreen()) {
            if (pressed) replayHost.mouseClicked(guiX(x), guiY(y), button);
            else replayHost.mouseReleased(guiX(x), guiY(y), button);
            return;
        }
        if (pressed) ui.mouseClicked(guiX(x), guiY(y), button);
        else ui.mouseReleased(guiX(x), guiY(y), button);
    }

    @Override public void scroll(float x, float y, double lines) {
        if (ui == null) return;
        if (replayScreen()) replayHost.mouseMoved(guiX(x), guiY(y), (int) Math.signum(lines));
        else ui.mouseScrolled(guiX(x), guiY(y), (int) Math.signum(lines));
    }

    @Override public void hud(Frame frame) {
        this.frame = frame;
        draw(frame, () -> ui.renderHud(frame.pixelWidth(), frame.pixelHeight(), frame.partialTicks()));
    }

    @Override public void screen(ScreenKind kind, Frame frame, float x, float y) {
        this.frame = frame;
        if (kind == ScreenKind.CLICK_GUI) {
            draw(frame, () -> ui.renderClickGui(guiX(x), guiY(y), frame.pixelWidth(), frame.pixelHeight(),
                    frame.partialTicks()));
        }
        ReplayScreenHost host = replayHost;
        if (kind == ScreenKind.REPLAY && host != null) {
            // The frame's pointer drags on the replay screen, as it does in the menu.
            host.mouseMoved(guiX(x), guiY(y), 0);
            draw(frame, () -> host.drawScreen(guiX(x), guiY(y), frame.guiWidth(), frame.guiHeight(),
                    frame.partialTicks()));
        }
    }

    /** Applies a newly selected text family, then draws; a canvas lent meanwhile is ended after. */
    private void draw(Frame frame, Runnable drawing) {
        if (ui == null) return;
        String selected = family == null ? null : family.get();
        if (selected != null && !selected.equals(appliedFamily)) {
            adapter.render().textFamily(selected);
            appliedFamily = selected;
        }
        this.drawing = frame;
        try {
            drawing.run();
        } finally {
            this.drawing = null;
            Canvas canvas = lent;
            lent = null;
            if (canvas != null) adapter.render().end(canvas);
        }
    }

    @Override public void closed(ScreenKind kind) {
        if (kind == ScreenKind.CLICK_GUI && ui != null) ui.onClickGuiClosed();
        ReplayScreenHost host = replayHost;
        if (kind == ScreenKind.REPLAY && host != null) host.screenClosed();
    }

    /** Begins the frame's canvas on the first call while a frame draws. */
    @Override public Canvas canvas() {
        if (lent == null && drawing != null) lent = adapter.render().begin(drawing);
        return lent;
    }

    @Override public void resourcesReloaded() {
        adapter.render().invalidateResources();
        if (ui != null) ui.onResourceReload();
    }

    // TextEditor: where the menu's text caret is, for the system's text input.

    @Override public Mode editorMode() { return caret() != null ? Mode.TEXT : Mode.NONE; }

    @Override public Caret caret() {
        float[] at = isClickGuiOpen() && ui instanceof NeutronUi neutron ? neutron.getClickGui().caret() : null;
        return at == null ? null : new Caret(at[0], at[1], at[2]);
    }

    private int guiX(float x) {
        Frame f = frame;
        return f == null || f.pixelWidth() <= 0 ? (int) x : (int) (x * f.guiWidth() / f.pixelWidth());
    }

    private int guiY(float y) {
        Frame f = frame;
        return f == null || f.pixelHeight() <= 0 ? (int) y : (int) (y * f.guiHeight() / f.pixelHeight());
    }

    // GameAccess: the core asks, the adapter answers.

    @Override public void openClickGui() { adapter.screens().open(ScreenKind.CLICK_GUI); }

    @Override public void closeScreen() {
        adapter.screens().closeIfCurrent(ScreenKind.CLICK_GUI);
        adapter.screens().closeIfCurrent(ScreenKind.REPLAY);
    }

    @Override public boolean isClickGuiOpen() { return adapter.screens().isCurrent(ScreenKind.CLICK_GUI); }

    /**
     * Entries in the game's Controls through the adapter's input; where its Controls take none, null
     * leaves the menu key to the UI's own key handling.
     */
    @Override public Controls registerControls(ControlKey... keys) {
        try {
            return new InputControls(adapter.input(), keys);
        } catch (UnsupportedOperationException unavailable) {
            return null;
        } catch (Exception failure) {
            throw new IllegalStateException("Could not register Neutron Controls", failure);
        }
    }

    @Override public boolean isInWorld() { return adapter.game().isInWorld(); }

    @Override public void openReplayScreen(ReplayScreenHost host) {
        replayHost = host;
        adapter.screens().open(ScreenKind.REPLAY);
    }

    @Override public boolean isReplayScreenOpen() { return adapter.screens().isCurrent(ScreenKind.REPLAY); }

    private boolean replayScreen() { return replayHost != null && isReplayScreenOpen(); }

    /** The UI the session routes into; the Replay Viewer draws with its menu renderer. */
    InGameUi ui() { return ui; }

    @Override public int fps() { return adapter.game().fps(); }

    @Override public int guiScale() { return (int) adapter.game().guiScale(); }

    @Override public int[] scaledSize() {
        Frame f = frame;
        return f == null ? new int[] {0, 0} : new int[] {f.guiWidth(), f.guiHeight()};
    }

    @Override public int[] framebufferSize() {
        Frame f = frame;
        return f == null ? new int[] {0, 0} : new int[] {f.pixelWidth(), f.pixelHeight()};
    }

    @Override public String playerName() { return adapter.game().playerName(); }

    /** Without a gamma port the gamma stays as it is and the request is answered unchanged. */
    @Override public float setGamma(float gamma) {
        return adapter.feature(GammaAccess.class).map(port -> (float) port.setGamma(gamma)).orElse(gamma);
    }

    @Override public boolean supports(Feature feature) {
        return switch (feature) {
            case KEYBINDS -> adapter.feature(ToggleSprintAccess.class).isPresent();
            case FLIGHT -> adapter.feature(FlyBoostAccess.class).isPresent();
            default -> true;
        };
    }

    @Override public boolean isScreenOpen() { return adapter.game().isScreenOpen(); }

    @Override public PlayerState playerState() {
        neutron.spi.state.PlayerState state = adapter.game().playerState();
        return state == null ? null
                : new PlayerState(state.x, state.y, state.z, state.yaw, state.flying, state.biomeName);
    }

    @Override public ItemState[] armor() {
        neutron.spi.state.ItemState[] worn = adapter.game().armor();
        ItemState[] result = new ItemState[worn.length];
        for (int i = 0; i < worn.length; i++) {
            result[i] = new ItemState(worn[i].name, worn[i].damage, worn[i].maxDamage);
        }
        return result;
    }

    /** Modern effects are named by id rather than number, so the core's number is 0; the name rides along. */
    @Override public List<PotionState> potions() {
        List<PotionState> result = new ArrayList<>();
        for (neutron.spi.state.PotionState effect : adapter.game().potions()) {
            result.add(new PotionState(0, effect.name, effect.amplifier, effect.durationTicks));
        }
        return result;
    }

    @Override public int ping() { return adapter.game().ping(); }

    @Override public String serverAddress() { return adapter.game().serverAddress(); }

    @Override public boolean isSingleplayer() { return adapter.game().isSingleplayer(); }

    @Override public boolean setSprintPressed(boolean pressed) {
        sprint = pressed;
        return hold();
    }

    @Override public boolean setSneakPressed(boolean pressed) {
        sneak = pressed;
        return hold();
    }

    private boolean hold() {
        adapter.feature(ToggleSprintAccess.class).ifPresent(port -> port.hold(sprint, sneak));
        return adapter.feature(ToggleSprintAccess.class).isPresent();
    }

    @Override public void setFlySpeedMultiplier(float multiplier) {
        adapter.feature(FlyBoostAccess.class).ifPresent(port -> port.flightMultiplier(multiplier));
    }

    @Override public void textFamily(Supplier<String> selection) {
        family = selection;
    }

    @Override public RenderAccess.Waila waila() {
        return port(CrosshairTargetAccess.class).<RenderAccess.Waila>map(port -> port::target).orElse(null);
    }

    @Override public RenderAccess.FastUse fastUse() {
        return port(UseDelayAccess.class).<RenderAccess.FastUse>map(port -> port::capDelay).orElse(null);
    }

    @Override public RenderAccess.HorseStats horseStats() {
        return port(G2mHorse.class).<RenderAccess.HorseStats>map(port -> () -> {
            G2mHorse.Stats stats = port.target();
            return stats == null ? null
                    : new double[] {stats.maxHealth(), stats.movementSpeed(), stats.jumpStrength()};
        }).orElse(null);
    }

    @Override public Consumer<String> chatSender() {
        return port(ChatOutput.class).<Consumer<String>>map(port -> port::send).orElse(null);
    }

    @Override public SaturationAccess saturationAccess() {
        return port(FoodValues.class).map(SaturationAccess::new).orElse(null);
    }

    /** Counted by legacy item group, potions by slot, in the tracked inventory. */
    @Override public ItemCounterInventory itemCounterInventory() {
        Optional<G2mInventory> groups = port(G2mInventory.class);
        Optional<ConsumableInventory> slots = port(ConsumableInventory.class);
        Optional<TrackedInventory> tracked = port(TrackedInventory.class);
        return groups.isEmpty() || slots.isEmpty() || tracked.isEmpty() ? null
                : new ItemCounterInventory(groups.get(), slots.get(), tracked.get()::inventoryIdentity);
    }

    @Override public ItemTrackerInventory itemTrackerInventory() {
        return port(TrackedInventory.class).map(ItemTrackerInventory::new).orElse(null);
    }

    @Override public RenderAccess.Playtime playtimeAccess() {
        return port(PlaytimeAccess.class).<RenderAccess.Playtime>map(port -> port::peerAddress).orElse(null);
    }

    @Override public RenderAccess.DayCounter dayCounterAccess() {
        return port(WorldDayAccess.class).<RenderAccess.DayCounter>map(port -> port::day).orElse(null);
    }

    /** Where the adapter tells the selected pack; options.txt is read in the game directory it names. */
    @Override public RenderAccess.PackDisplay packDisplay() {
        if (port(SelectedPackAccess.class).isEmpty()) return null;
        return port(QuickplayAccess.class).<RenderAccess.PackDisplay>map(port -> () -> port.gameDirectory().toFile())
                .or(() -> port(PlaytimeAccess.class).map(port -> () -> port.gameDirectory().toFile())).orElse(null);
    }

    /** The port reports teammates by position only, so every mark takes the same colour. */
    @Override public RenderAccess.LocatorBar locatorBar() {
        return port(LocatorTeammates.class).<RenderAccess.LocatorBar>map(port -> marker ->
                port.visible(1f, (x, y, z) -> marker.accept("", x, z))).orElse(null);
    }

    /** Counted by legacy item id; -1 while the game has no player. */
    @Override public RenderAccess.Bedwars bedwarsAccess() {
        Optional<G2mInventory> groups = port(G2mInventory.class);
        Optional<G2mPlayerContext> context = port(G2mPlayerContext.class);
        if (groups.isEmpty() || context.isEmpty()) return null;
        return id -> {
            if (context.get().current() == null) return -1;
            long[] total = {0};
            groups.get().visit((group, count, block, healing) -> { if (group == id) total[0] += count; });
            return total[0];
        };
    }

    @Override public RenderAccess.Momentum momentumAccess() {
        return port(PlayerViewAccess.class).<RenderAccess.Momentum>map(port -> () -> port.speed() / 20.0).orElse(null);
    }

    @Override public RenderAccess.Quickplay quickplayAccess() {
        return port(QuickplayAccess.class).<RenderAccess.Quickplay>map(port -> new RenderAccess.Quickplay() {
            @Override public Object activeWorld() { return port.activeWorld(); }
            @Override public void sendCommand(String command) { port.sendCommand(command); }
        }).orElse(null);
    }

    /** The player is the game's player state, which carries the pitch. */
    @Override public RenderAccess.ViewAngles viewAngles() {
        return port(PlayerViewAccess.class).<RenderAccess.ViewAngles>map(port -> new RenderAccess.ViewAngles() {
            @Override public Object player() { return adapter.game().playerState(); }
            @Override public float pitch(Object player) { return ((neutron.spi.state.PlayerState) player).pitch; }
        }).orElse(null);
    }

    /** A port the session hands out, or else one the game object serves itself; InputBackend is the adapter's input. */
    @Override public <T> Optional<T> feature(Class<T> type) {
        if (type == InputBackend.class) return Optional.of(type.cast(adapter.input()));
        return port(type);
    }

    private <T> Optional<T> port(Class<T> type) {
        Optional<T> port = adapter.feature(type);
        return port.isPresent() ? port : adapter.game().feature(type);
    }
}
