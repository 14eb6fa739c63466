/*
 * Builds the table of client hooks that feed key, mouse, tick, HUD, focus, level and reload
 * callbacks into the session events and the input tracker. It remembers the last window object,
 * window handle and level, and any change to these resets input state, the zoom policy and the
 * screen reset callback. Key and mouse callbacks are dropped unless they come from the current
 * window while it is focused. Mouse positions are scaled from screen size to window size before
 * they are reported. `table` adapts the shared vanilla hooks to the loader: it drops or moves the
 * HUD hook and replaces the tick observer.
 */
package neutron.adapter.mc12111.hooks;

import java.lang.invoke.MethodHandle;
import java.util.ArrayList;
import java.util.List;

import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.events.HookSpec;
import neutron.adapter.common.events.VanillaHooks;
import neutron.adapter.common.input.ModernInput;
import neutron.adapter.common.visual.ModernZoom;
import neutron.adapter.mc12111.game.ReleaseBackends;
import neutron.spi.GameAccess;
import neutron.spi.Keys;
import neutron.spi.ScreenKeyEvents;
import neutron.spi.SessionEvents;

final class Mc12111Hooks {
    private static final String CLIENT = "net/minecraft/client/";
    private static final String MC = CLIENT + "Minecraft#";
    private static final String WINDOW = "com/mojang/blaze3d/platform/Window";
    private static final String MOUSE = CLIENT + "MouseHandler#";
    private final Object client;
    private final GameAccess game;
    private final ModernInput input;
    private final ReleaseBackends backends;
    private final MethodHandle options;
    private final MethodHandle hideGui;
    private final MethodHandle window;
    private final MethodHandle handle;
    private final MethodHandle focused;
    private final MethodHandle level;
    private final MethodHandle physicalKey;
    private final MethodHandle modifiers;
    private final MethodHandle button;
    private final MethodHandle partial;
    private final MethodHandle screenWidth;
    private final MethodHandle screenHeight;
    private final MethodHandle width;
    private final MethodHandle height;
    private final MethodHandle xpos;
    private final MethodHandle ypos;
    /**
     * Snapshot compared by `currentWindow` on each call; a mismatch in any one of the three
     * triggers `resetInput`.
     */
    private long lastWindow;
    private Object lastWindowObject;
    private Object lastLevel;
    /**
     * Extra reset callback run last in `resetInput`; it may stay null.
     */
    private Runnable screenReset;
    /**
     * Optional, and may be null; `accepts` and `resetInput` check it before use.
     */
    ModernZoom zoom;

    Mc12111Hooks(MemberBindings bindings, Object client, GameAccess game, ModernInput input, ReleaseBackends backends) {
        this.client = client;
        this.game = game;
        this.input = input;
        this.backends = backends;
        window = bindings.bind(MC + "getWindow()L" + WINDOW + ";", MemberBindings.Kind.VIRTUAL);
        handle = bindings.bind(WINDOW + "#handle()J", MemberBindings.Kind.VIRTUAL);
        focused = bindings.bind(MC + "isWindowActive()Z", MemberBindings.Kind.VIRTUAL);
        options = bindings.bind(MC + "options", MemberBindings.Kind.GET);
        hideGui = bindings.bind(CLIENT + "Options#hideGui", MemberBindings.Kind.GET);
        level = bindings.bind(MC + "level", MemberBindings.Kind.GET);
        physicalKey = bindings.bind(CLIENT + "input/KeyEvent#key()I", MemberBindings.Kind.VIRTUAL);
        modifiers = bindings.bind(CLIENT + "input/KeyEvent#modifiers()I", MemberBindings.Kind.VIRTUAL);
        button = bindings.bind(CLIENT + "input/MouseButtonInfo#button()I", MemberBindings.Kind.VIRTUAL);
        partial = bindings.bind(CLIENT + "DeltaTracker#getGameTimeDeltaPartialTick(Z)F", MemberBindings.Kind.VIRTUAL);
        width = bindings.bind(WINDOW + "#getWidth()I", MemberBindings.Kind.VIRTUAL);
        height = bindings.bind(WINDOW + "#getHeight()I", MemberBindings.Kind.VIRTUAL);
        screenWidth = bindings.bind(WINDOW + "#getScreenWidth()I", MemberBindings.Kind.VIRTUAL);
        screenHeight = bindings.bind(WINDOW + "#getScreenHeight()I", MemberBindings.Kind.VIRTUAL);
        xpos = bindings.bind(MOUSE + "xpos()D", MemberBindings.Kind.VIRTUAL);
        ypos = bindings.bind(MOUSE + "ypos()D", MemberBindings.Kind.VIRTUAL);
    }

    /**
     * Calls the handle with `invokeWithArguments`. Unchecked exceptions and errors pass through
     * unchanged, and checked ones are wrapped with a GUI-event message.
     */
    private static Object read(MethodHandle method, Object... args) {
        try {
            return method.invokeWithArguments(args);
        } catch(RuntimeException | Error failure) {
            throw failure;
        } catch(Throwable failure) {
            throw new IllegalStateException("Cannot read GUI event", failure);
        }
    }

    void onInputReset(Runnable reset) {
        screenReset = reset;
    }

    private void resetInput() {
        input.reset();
        if(zoom != null) zoom.resetPolicy();
        if(screenReset != null) screenReset.run();
    }

    /**
     * Compares the window by identity and by handle, and the level by identity. On any difference
     * it resets input before saving the new values, and it always returns the current handle. It
     * runs on every tick entry and every accepted input callback.
     */
    long currentWindow() {
        Object current = read(window, client);
        long id = (long) read(handle, current);
        Object currentLevel = read(level, client);
        if(current != lastWindowObject || id != lastWindow || currentLevel != lastLevel) {
            resetInput();
            lastWindowObject = current;
            lastWindow = id;
            lastLevel = currentLevel;
        }
        return id;
    }

    /**
     * Zoom gets its `beforeInput` call before the window check, and the check itself may reset
     * input. The event is accepted only when the handle matches and the window is active.
     */
    private boolean accepts(long id) {
        if(zoom != null) zoom.beforeInput();
        return currentWindow() == id && (boolean) read(focused, client);
    }

    private boolean gameplay() {
        return game.isInWorld() && !game.isScreenOpen();
    }

    /**
     * A code of -1 marks a scroll. Button presses are passed to `observeButton` even outside
     * gameplay, but pointer and scroll events are sent only during gameplay.
     */
    private void mouse(SessionEvents events, Object mouse, int code, int action, double lines) {
        boolean gameplay = gameplay();
        if(code >= 0) input.observeButton(code, action, gameplay);
        if(!gameplay) return;
        Object win = read(window, client);
        int sw = (int) read(screenWidth, win);
        int sh = (int) read(screenHeight, win);
        // A zero screen dimension would make the scaling below divide by zero and produce infinite
        // or NaN coordinates, so the event is dropped.
        if(sw <= 0 || sh <= 0) return;
        // Scales from screen to window units. For example, an `xpos` of 400 with a width of 1600
        // and a screen width of 800 gives x = 800.
        float x = (float)((double) read(xpos, mouse)
                * (int) read(width, win) / sw);
        float y = (float)((double) read(ypos, mouse)
                * (int) read(height, win) / sh);
        // A button reaches `events` only if `mouseBinding` maps it, and an action of 1 is reported
        // as pressed. A scroll is sent only when it is non-zero and finite.
        if(code >= 0) input.mouseBinding(code)
                .ifPresent(binding -> events.pointer(x, y, Keys.mouseButton(binding), action == 1));
        else if(lines != 0 && Double.isFinite(lines)) events.scroll(x, y, lines);
    }

    /**
     * Skipped while the options' `hideGui` flag is set. The partial tick is read with a `false`
     * argument and passed to `withFrame` together with `events::hud`.
     */
    void hud(SessionEvents events, Object graphics, Object tracker) {
        if(!(boolean) read(hideGui, read(options, client))) {
            backends.withFrame(graphics, (float) read(partial, tracker, false), events::hud);
        }
    }

    List<HookSpec> table(String loader) {
        var specs = new ArrayList<HookSpec>();
        // Refreshes the window and level snapshot at the start of every client tick, and lets
        // input run its pre-tick step only during gameplay.
        specs.add(new HookSpec("quickplay-social-key", MC + "tick()V", HookSpec.Site.ENTRY, 1, List.of(), false,
                (events, args) -> {
                    currentWindow();
                    if(gameplay()) input.beforeVanillaTick(events);
                }));
        // Key observer: argument 0 is the window handle, 1 is the action and 2 is the key event.
        // The key is observed only when `accepts` passes.
        for(HookSpec spec : VanillaHooks.forRelease("1.21.11", (events, args) -> {
                    boolean valid = accepts((long) args[0]);
                    int code = (int) read(physicalKey, args[2]);
                    int action = (int) args[1];
                    if(valid) input.observeKey(code, action, gameplay());
                    // A press of key 291 (F2) is offered to the screen; the outcome is handed back in args[0]
                    args[0] = valid && code == 291 && action == 1 && events instanceof ScreenKeyEvents keys
                            && keys.consumeNativeKey(60, true, false, (int) read(modifiers, args[2]));
                }, (events, args) -> hud(events, args[0], args[1]))) {
            // The HUD hook is dropped under `neoforge`; under `forge` it is kept but moved to
            // normal returns with two expected sites.
            if("hud".equals(spec.id()) && "neoforge".equals(loader)) continue;
            if("hud".equals(spec.id()) && "forge".equals(loader)) {
                specs.add(new HookSpec(spec.id(), spec.methodSymbol(), HookSpec.Site.NORMAL_RETURNS, 2,
                        spec.inputs(), false, spec.observer()));
            } else if("tick".equals(spec.id())) {
                // Keeps the shared tick hook's target but replaces its observer: refresh the
                // window state, tick input with the gameplay check, then tick the session events,
                // in that order.
                specs.add(new HookSpec(spec.id(), spec.methodSymbol(), spec.site(), spec.expectedSites(), spec.inputs(),
                        spec.required(), (events, args) -> {
                            currentWindow();
                            input.tick(events, this::gameplay);
                            events.tick();
                        }));
            } else {
                specs.add(spec);
            }
        }
        // Input -1 supplies the mouse handler, read for the cursor position; argument 1 is the
        // window handle, 2 the button info and 3 the action.
        specs.add(new HookSpec("pointer", MOUSE + "onButton(JLnet/minecraft/client/input/MouseButtonInfo;I)V",
                HookSpec.Site.ENTRY, 1, List.of(-1, 0, 1, 2), false,
                (events, args) -> {
                    if(accepts((long) args[1]))
                        mouse(events, args[0], (int) read(button, args[2]), (int) args[3], 0);
                }));
        // Only the second double argument of `onScroll` is taken, as the scroll amount; the button
        // code -1 routes `mouse` to its scroll branch.
        specs.add(new HookSpec("scroll", MOUSE + "onScroll(JDD)V", HookSpec.Site.ENTRY, 1, List.of(-1, 0, 2), false,
                (events, args) -> {
                    if(accepts((long) args[1])) mouse(events, args[0], -1, 0, (double) args[2]);
                }));
        // Only losing focus resets input; regaining focus does nothing here. This hook and
        // `level-change` are marked required.
        specs.add(new HookSpec("window-focus", MC + "setWindowActive(Z)V", HookSpec.Site.ENTRY, 1, List.of(0), true,
                (events, args) -> { if(!(boolean) args[0]) resetInput(); }));
        // Resets at the entry of every `setLevel` call, before the new level is stored.
        // `currentWindow` also detects the change later through its level snapshot.
        specs.add(new HookSpec("level-change", MC + "setLevel(Lnet/minecraft/client/multiplayer/ClientLevel;)V",
                HookSpec.Site.ENTRY, 1, List.of(), true, (events, args) -> resetInput()));
        specs.add(new HookSpec("resources", CLIENT + "ResourceLoadStateTracker#finishReload()V",
                HookSpec.Site.LAST_NORMAL_RETURN, 1, List.of(), false,
                (events, args) -> events.resourcesReloaded()));
        // Returns an unmodifiable copy, so later changes to `specs` cannot reach callers.
        return List.copyOf(specs);
    }
}
