/*
 * Turns the game client's callbacks into session events and input state. table builds the hook
 * specs, and each hook body reads game objects through method handles bound once in the
 * constructor. Every input path first calls refresh, which compares the current window, its native
 * handle, the level and the player with the values cached last time. It clears input when any of
 * them changed or when the window is unfocused. Key and mouse events pass only when their handle
 * matches the cached one, and gameplay work also needs no open screen.
 */
package neutron.adapter.mc262.hooks;

import java.lang.invoke.MethodHandle;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.events.HookSpec;
import neutron.adapter.common.events.VanillaHooks;
import neutron.adapter.common.input.ModernInput;
import neutron.adapter.mc262.game.Mc262Game;
import neutron.adapter.mc262.render.Mc262Render;
import neutron.spi.Keys;
import neutron.spi.ScreenKeyEvents;
import neutron.spi.SessionEvents;

final class Mc262Hooks {
    private static final String CLIENT = "net/minecraft/client/";
    private static final String WINDOW = "com/mojang/blaze3d/platform/Window";
    private static final String MOUSE = CLIENT + "MouseHandler#";
    /**
     * Polled on every refresh and never cached here beyond the last-seen copies below.
     */
    private final Supplier<Object> window;
    private final Supplier<Object> level;
    private final Supplier<Object> player;
    private final BooleanSupplier screenOpen;
    private final Supplier<Mc262Game.Size> size;
    private final ModernInput input;
    /**
     * Handles are bound once and reused by every hook call; read invokes them.
     */
    private final MethodHandle handle;
    private final MethodHandle focused;
    private final MethodHandle key;
    private final MethodHandle modifiers;
    private final MethodHandle button;
    private final MethodHandle delta;
    private final MethodHandle mouseX;
    private final MethodHandle mouseY;
    /**
     * Last-seen state that refresh compares by identity; lastHandle starts at 0, and accepts never
     * matches 0.
     */
    private Object lastWindow;
    private Object lastLevel;
    private Object lastPlayer;
    private long lastHandle;
    /**
     * Optional extra reset run after input.reset; null means none.
     */
    private Runnable screenReset;

    Mc262Hooks(
            MemberBindings members,
            ModernInput input,
            Supplier<Object> window,
            Supplier<Object> level,
            Supplier<Object> player,
            BooleanSupplier screenOpen,
            Supplier<Mc262Game.Size> size
    ) {
        this.window = window;
        this.level = level;
        this.player = player;
        this.screenOpen = screenOpen;
        this.size = size;
        this.input = input;
        // Each symbol is owner#name followed by a JVM method descriptor.
        handle = members.bind(WINDOW + "#handle()J", MemberBindings.Kind.VIRTUAL);
        focused = members.bind(WINDOW + "#isFocused()Z", MemberBindings.Kind.VIRTUAL);
        key = members.bind(CLIENT + "input/KeyEvent#key()I", MemberBindings.Kind.VIRTUAL);
        modifiers = members.bind(CLIENT + "input/KeyEvent#modifiers()I", MemberBindings.Kind.VIRTUAL);
        button = members.bind(CLIENT + "input/MouseButtonInfo#button()I", MemberBindings.Kind.VIRTUAL);
        // The HUD hook calls this with false as its only argument.
        delta = members.bind(
                CLIENT + "DeltaTracker#getGameTimeDeltaPartialTick(Z)F",
                MemberBindings.Kind.VIRTUAL
        );
        // Scaled positions are in GUI units; mouse converts them to pixels.
        mouseX = members.bind(
                MOUSE + "getScaledXPos(Lcom/mojang/blaze3d/platform/Window;)D",
                MemberBindings.Kind.VIRTUAL
        );
        mouseY = members.bind(
                MOUSE + "getScaledYPos(Lcom/mojang/blaze3d/platform/Window;)D",
                MemberBindings.Kind.VIRTUAL
        );
    }

    /**
     * A later call replaces the earlier action, and null disables it.
     */
    void onInputReset(Runnable reset) {
        screenReset = reset;
    }

    /**
     * ModernInput is cleared first, then the optional screen reset runs.
     */
    private void resetInput() {
        input.reset();
        if (screenReset != null) {
            screenReset.run();
        }
    }

    private Object refresh() {
        Object current = window.get();
        Object world = level.get();
        Object actor = player.get();
        long id = (Long) read(handle, current);
        // Comparison is by identity, so a new but equal object still resets. An unfocused window
        // resets on every call, not only when focus is lost. The cache is updated either way, so a
        // later focused call with the same objects does not reset.
        if (current != lastWindow
                || id != lastHandle
                || world != lastLevel
                || actor != lastPlayer
                || !(Boolean) read(focused, current)) {
            resetInput();
            lastWindow = current;
            lastHandle = id;
            lastLevel = world;
            lastPlayer = actor;
        }
        // Returns the window it read so callers need not call the supplier again.
        return current;
    }

    /**
     * Yields the cached player only while a level exists, no screen is open and the window is
     * focused; otherwise null.
     */
    Object gameplayPlayer() {
        refresh();
        return lastLevel != null && gameplay() ? lastPlayer : null;
    }

    /**
     * refresh runs before the comparison so lastHandle belongs to the current window; a handle of
     * 0 is always refused.
     */
    private boolean accepts(long id) {
        Object current = refresh();
        return id != 0L && id == lastHandle && (Boolean) read(focused, current);
    }

    /**
     * Reads focus from lastWindow, so refresh must have run earlier in the same callback.
     */
    private boolean gameplay() {
        return !screenOpen.getAsBoolean() && (Boolean) read(focused, lastWindow);
    }

    /**
     * Unchecked exceptions and errors pass through unchanged; checked throwables are wrapped so
     * hook bodies need no throws clause.
     */
    private static Object read(MethodHandle handle, Object... arguments) {
        try {
            return handle.invokeWithArguments(arguments);
        } catch (RuntimeException | Error error) {
            throw error;
        } catch (Throwable error) {
            throw new IllegalStateException("Cannot read game event", error);
        }
    }

    /**
     * A negative nativeButton marks a scroll event, and lines is used only then.
     */
    private void mouse(
            SessionEvents events,
            Object mouse,
            int nativeButton,
            int action,
            double lines
    ) {
        // observeButton receives every button event with the playing flag before the gameplay
        // check drops it for session callbacks.
        boolean playing = gameplay();
        if (nativeButton >= 0) {
            input.observeButton(nativeButton, action, playing);
        }
        if (!playing) {
            return;
        }
        Mc262Game.Size screen = size.get();
        // A zero or negative GUI size would break the division below, so the event is dropped.
        if (screen.guiWidth() <= 0 || screen.guiHeight() <= 0) {
            return;
        }
        // GUI coordinates are scaled to pixels: with width 1920 and guiWidth 960, a scaled x of
        // 100 becomes 200.
        float x = (float) ((Double) read(mouseX, mouse, lastWindow) * screen.width() / screen.guiWidth());
        float y = (float) ((Double) read(mouseY, mouse, lastWindow) * screen.height() / screen.guiHeight());
        if (nativeButton >= 0) {
            // Only bound buttons reach events.pointer; action 1 is passed as true and action 0 as
            // false.
            input.mouseBinding(nativeButton).ifPresent(binding -> events.pointer(
                    x,
                    y,
                    Keys.mouseButton(binding),
                    action == 1
            ));
        } else if (lines != 0 && Double.isFinite(lines)) {
            // Zero, NaN and infinite scroll amounts are dropped.
            events.scroll(x, y, lines);
        }
    }

    /**
     * Specs are added in a fixed order: the tick-entry hook, the release's vanilla hooks with tick
     * replaced, then pointer, scroll, focus, level change, reload and frame hooks. In inputs, -1
     * names the receiver and other numbers name parameters, in args order; for example, pointer
     * lists four entries and reads args[0] to args[3].
     */
    List<HookSpec> table(String release, Mc262Render render) {
        ArrayList<HookSpec> specs = new ArrayList<>();
        specs.add(new HookSpec(
                "quickplay-social-key",
                CLIENT + "Minecraft#tick()V",
                HookSpec.Site.ENTRY,
                1,
                List.of(),
                false,
                (events, args) -> {
                    // refresh runs before gameplay because gameplay reads lastWindow.
                    refresh();
                    if (gameplay()) {
                        input.beforeVanillaTick(events);
                    }
                }
        ));
        // The key callback gets the native handle in args[0], the action in args[1] and a key
        // event in args[2]; calling accepts first also refreshes the cache.
        for (HookSpec supported : VanillaHooks.forRelease(release, (events, args) -> {
            boolean valid = accepts((Long) args[0]);
            int code = (Integer) read(key, args[2]);
            int action = (Integer) args[1];
            if (valid) {
                input.observeKey(code, action, gameplay());
            }
            // The Boolean result replaces args[0]. It is true only when accepts passed, the key's
            // keyboard binding is 60, the action is 1, events is a ScreenKeyEvents and
            // consumeNativeKey agrees. Evaluation short-circuits, so modifiers are read only when
            // every earlier term holds.
            args[0] = valid
                    && input.keyboardBinding(code).orElse(-1) == 60
                    && action == 1
                    && events instanceof ScreenKeyEvents keys
                    && keys.consumeNativeKey(
                            60,
                            true,
                            false,
                            input.modifiers((Integer) read(modifiers, args[2]))
                    );
        }, (events, args) -> render.hud(events, args[0], (Float) read(delta, args[1], false)))) {
            // The vanilla tick spec keeps all its fields but gets a new body that refreshes, ticks
            // input with gameplay as a live predicate and then calls events.tick; other specs are
            // added as they are.
            if ("tick".equals(supported.id())) {
                specs.add(new HookSpec(
                        supported.id(),
                        supported.methodSymbol(),
                        supported.site(),
                        supported.expectedSites(),
                        supported.inputs(),
                        supported.required(),
                        (events, args) -> {
                            refresh();
                            input.tick(events, this::gameplay);
                            events.tick();
                        }
                ));
            } else {
                specs.add(supported);
            }
        }
        specs.add(new HookSpec(
                "pointer",
                MOUSE + "onButton(JLnet/minecraft/client/input/MouseButtonInfo;I)V",
                HookSpec.Site.ENTRY,
                1,
                List.of(-1, 0, 1, 2),
                false,
                (events, args) -> {
                    int action = (Integer) args[3];
                    // Actions other than 0 and 1 are ignored, as are events from another or an
                    // unfocused window.
                    if (!accepts((Long) args[1]) || action != 0 && action != 1) {
                        return;
                    }
                    int id = (Integer) read(button, args[2]);
                    // Negative ids are skipped because mouse treats a negative button as a scroll.
                    if (id >= 0) {
                        mouse(events, args[0], id, action, 0);
                    }
                }
        ));
        specs.add(new HookSpec(
                "scroll",
                MOUSE + "onScroll(JDD)V",
                HookSpec.Site.ENTRY,
                1,
                List.of(-1, 0, 2),
                false,
                (events, args) -> {
                    if (accepts((Long) args[1])) {
                        // inputs requests the receiver, the handle and parameter 2, so args[2] is
                        // the second double of onScroll; it is sent with button -1.
                        mouse(events, args[0], -1, 0, (Double) args[2]);
                    }
                }
        ));
        // The 26.3 focus method has no handle parameter, so only the receiver is matched against
        // the current window.
        if ("26.3".equals(release)) {
            specs.add(new HookSpec(
                    "window-focus",
                    WINDOW + "#onFocus(Z)V",
                    HookSpec.Site.ENTRY,
                    1,
                    List.of(-1, 0),
                    true,
                    (events, args) -> {
                        // Resets only when the current window loses focus; gaining focus does
                        // nothing here.
                        if (!(Boolean) args[1] && window.get() == args[0]) {
                            resetInput();
                        }
                    }
            ));
        } else {
            specs.add(new HookSpec(
                    "window-focus",
                    WINDOW + "#onFocus(JZ)V",
                    HookSpec.Site.ENTRY,
                    1,
                    List.of(-1, 0, 1),
                    true,
                    (events, args) -> {
                        // The reported handle must also equal the window's own handle.
                        if (!(Boolean) args[2]
                                && window.get() == args[0]
                                && (long) read(handle, args[0]) == (long) args[1]) {
                            resetInput();
                        }
                    }
            ));
        }
        // Runs at entry, before the new level is set; refresh later sees the changed level and
        // resets again.
        specs.add(new HookSpec(
                "level-change",
                CLIENT + "Minecraft#setLevel(Lnet/minecraft/client/multiplayer/ClientLevel;)V",
                HookSpec.Site.ENTRY,
                1,
                List.of(),
                true,
                (events, args) -> resetInput()
        ));
        specs.add(new HookSpec(
                "resources",
                CLIENT + "ResourceLoadStateTracker#finishReload()V",
                HookSpec.Site.LAST_NORMAL_RETURN,
                1,
                List.of(),
                false,
                (events, args) -> events.resourcesReloaded()
        ));
        // Runs once the frame method has returned normally, letting textures and history handle
        // their work for the submitted frame.
        specs.add(new HookSpec(
                "gui-submitted",
                CLIENT + "Minecraft#renderFrame(Z)V",
                HookSpec.Site.LAST_NORMAL_RETURN,
                1,
                List.of(),
                true,
                (events, args) -> render.afterSubmission()
        ));
        return specs;
    }
}
