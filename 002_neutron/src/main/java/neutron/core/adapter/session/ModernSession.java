/*
 * The core's side of a modern session. As SessionEvents it routes what the adapter reports (ticks,
 * keys, typed text, pointer and scroll, HUD and menu frames, closed screens, resource reloads) into
 * the in-game UI; as the core's GameAccess it answers from the adapter's game, screens and ports,
 * and hands the UI's text family to the adapter's render backend. While the replay screen a
 * viewer opened is current, its frames, keys, text and pointer go to that viewer instead.
 * Pointer positions arrive in framebuffer pixels and are handed on in GUI units of the last frame.
 */
package neutron.core.adapter.session;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import neutron.core.game.GameAccess;
import neutron.core.game.ItemState;
import neutron.core.game.PlayerState;
import neutron.core.game.PotionState;
import neutron.core.game.RenderAccess;
import neutron.core.replay.spi.ReplayScreenHost;
import neutron.core.ui.InGameUi;
import neutron.spi.Frame;
import neutron.spi.ScreenKind;
import neutron.spi.SessionEvents;
import neutron.spi.VersionAdapter;
import neutron.spi.port.ChatOutput;
import neutron.spi.port.CrosshairTargetAccess;
import neutron.spi.port.FlyBoostAccess;
import neutron.spi.port.G2mHorse;
import neutron.spi.port.GammaAccess;
import neutron.spi.port.ToggleSprintAccess;
import neutron.spi.port.UseDelayAccess;

public final class ModernSession implements SessionEvents, GameAccess {
    private final VersionAdapter adapter;
    private final InGameUi ui;
    private volatile Frame frame;
    private boolean sprint, sneak;
    private volatile Supplier<String> family;
    private String appliedFamily;
    /** The replay viewer while the replay screen it opened is up. */
    private volatile ReplayScreenHost replayHost;

    public ModernSession(VersionAdapter adapter, Function<GameAccess, InGameUi> ui) {
        this.adapter = adapter;
        this.ui = ui.apply(this);
    }

    /** Installs the adapter's hooks with this session as their events. */
    public void install() throws Exception { adapter.hooks().install(this); }

    /** Lets the adapter finish pending work, restores the game and frees the UI. */
    public void close() throws Exception {
        try {
            adapter.prepareClose().get();
            adapter.hooks().restore();
            adapter.close();
        } finally {
            ui.dispose();
        }
    }

    // SessionEvents: the game reports, the UI hears.

    @Override public void tick() { ui.onTick(); }

    @Override public void key(int binding, boolean pressed, boolean repeat) {
        if (!pressed) return;
        if (replayScreen()) replayHost.keyTyped((char) 0, binding);
        else if (isClickGuiOpen()) ui.keyTyped((char) 0, binding);
        else if (!repeat) ui.onKeyPressed(binding);
    }

    @Override public void text(int codePoint) {
        if (replayScreen() && Character.isBmpCodePoint(codePoint))
            replayHost.keyTyped((char) codePoint, 0);
        else if (isClickGuiOpen() && Character.isBmpCodePoint(codePoint)) ui.keyTyped((char) codePoint, 0);
    }

    @Override public void pointer(float x, float y, int button, boolean pressed) {
        if (replayScreen()) {
            if (pressed) replayHost.mouseClicked(guiX(x), guiY(y), button);
            else replayHost.mouseReleased(guiX(x), guiY(y), button);
            return;
        }
        if (pressed) ui.mouseClicked(guiX(x), guiY(y), button);
        else ui.mouseReleased(guiX(x), guiY(y), button);
    }

    @Override public void scroll(float x, float y, double lines) {
        ui.mouseScrolled(guiX(x), guiY(y), (int) Math.signum(lines));
    }

    @Override public void hud(Frame frame) {
        this.frame = frame;
        String selected = family == null ? null : family.get();
        if (selected != null && !selected.equals(appliedFamily)) {
            adapter.render().textFamily(selected);
            appliedFamily = selected;
        }
        ui.renderHud(frame.pixelWidth(), frame.pixelHeight(), 1f);
    }

    @Override public void screen(ScreenKind kind, Frame frame, float x, float y) {
        this.frame = frame;
        if (kind == ScreenKind.CLICK_GUI) {
            ui.renderClickGui(guiX(x), guiY(y), frame.pixelWidth(), frame.pixelHeight(), 1f);
        }
        ReplayScreenHost host = replayHost;
        if (kind == ScreenKind.REPLAY && host != null)
            host.drawScreen(guiX(x), guiY(y), frame.guiWidth(), frame.guiHeight(), 1f);
    }

    @Override public void closed(ScreenKind kind) {
        if (kind == ScreenKind.CLICK_GUI) ui.onClickGuiClosed();
        ReplayScreenHost host = replayHost;
        if (kind == ScreenKind.REPLAY && host != null) host.screenClosed();
    }

    @Override public void resourcesReloaded() { ui.onResourceReload(); }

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
            case KEYBINDS -> false;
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

    /** Modern effects are named by id rather than number, so the core's number is 0. */
    @Override public List<PotionState> potions() {
        List<PotionState> result = new ArrayList<>();
        for (neutron.spi.state.PotionState effect : adapter.game().potions()) {
            result.add(new PotionState(0, effect.amplifier, effect.durationTicks));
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

    /** A port the session hands out, or else one the game object serves itself. */
    @Override public <T> Optional<T> feature(Class<T> type) {
        return port(type);
    }

    private <T> Optional<T> port(Class<T> type) {
        Optional<T> port = adapter.feature(type);
        return port.isPresent() ? port : adapter.game().feature(type);
    }
}
