/*
 * Builds the hook table that feeds window, keyboard, mouse, tick, focus, level, resource and GUI
 * events into ModernInput, SessionEvents and the renderer. Most hooks call refresh() first. It
 * compares the current window, its native handle, the level and the player with the last values
 * seen, and resets input when any changed or the window is unfocused. Gameplay means no screen is
 * open and the last window is focused. Key and button events from the current window reach input
 * with that flag, while pointer and scroll events are sent to the session only during gameplay.
 * Native window ids carried by events are matched against the cached handle before use.
 */
package neutron.adapter.mc261.hooks;

import java.lang.invoke.MethodHandle;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.events.HookSpec;
import neutron.adapter.common.events.VanillaHooks;
import neutron.adapter.common.input.ModernInput;
import neutron.adapter.mc261.game.Mc261Game;
import neutron.adapter.mc261.render.Mc261Render;
import neutron.spi.Keys;
import neutron.spi.ScreenKeyEvents;
import neutron.spi.SessionEvents;

final class Mc261Hooks {
    private static final String CLIENT = "net/minecraft/client/";
    private static final String WINDOW = "com/mojang/blaze3d/platform/Window";
    private static final String MOUSE = CLIENT + "MouseHandler#";

    private final Supplier<Object> window, level, player;
    private final BooleanSupplier screenOpen;
    private final Supplier<Mc261Game.Size> size;
    private final ModernInput input;
    private final MethodHandle handle, focused, key, modifiers, button, delta, mouseX, mouseY;
    /**
     * Last values seen by refresh(). Any difference from the current ones triggers an input reset.
     */
    private Object lastWindow, lastLevel, lastPlayer;
    private long lastHandle;
    /**
     * Optional extra reset set by onInputReset. It runs after input.reset().
     */
    private Runnable screenReset;

    Mc261Hooks(MemberBindings members, ModernInput input, Supplier<Object> window,
               Supplier<Object> level, Supplier<Object> player,
               BooleanSupplier screenOpen, Supplier<Mc261Game.Size> size) {
        this.window = window;
        this.level = level;
        this.player = player;
        this.screenOpen = screenOpen;
        this.size = size;
        this.input = input;
        handle = members.bind(WINDOW + "#handle()J", MemberBindings.Kind.VIRTUAL);
        focused = members.bind(WINDOW + "#isFocused()Z", MemberBindings.Kind.VIRTUAL);
        key = members.bind("net/minecraft/client/input/KeyEvent#key()I",
                MemberBindings.Kind.VIRTUAL);
        modifiers = members.bind("net/minecraft/client/input/KeyEvent#modifiers()I",
                MemberBindings.Kind.VIRTUAL);
        button = members.bind("net/minecraft/client/input/MouseButtonInfo#button()I",
                MemberBindings.Kind.VIRTUAL);
        delta = members.bind("net/minecraft/client/DeltaTracker"
                        + "#getGameTimeDeltaPartialTick(Z)F",
                MemberBindings.Kind.VIRTUAL);
        mouseX = members.bind(MOUSE + "getScaledXPos(Lcom/mojang/blaze3d/platform/Window;)D",
                MemberBindings.Kind.VIRTUAL);
        mouseY = members.bind(MOUSE + "getScaledYPos(Lcom/mojang/blaze3d/platform/Window;)D",
                MemberBindings.Kind.VIRTUAL);
    }

    void onInputReset(Runnable reset) { screenReset = reset; }

    private void resetInput() {
        input.reset();
        if (screenReset != null) screenReset.run();
    }

    private Object refresh() {
        Object current = window.get();
        Object world = level.get();
        Object actor = player.get();
        // The handle is read on every call, so a window object that keeps its identity but gets a
        // new native handle still counts as changed.
        long id = (long) read(handle, current);
        // While the window is unfocused, every refresh resets input again, not just the first one.
        if (current != lastWindow || id != lastHandle || world != lastLevel ||
                actor != lastPlayer || !(boolean) read(focused, current)) {
            resetInput();
            lastWindow = current;
            lastHandle = id;
            lastLevel = world;
            lastPlayer = actor;
        }
        return current;
    }

    Object gameplayPlayer() {
        refresh();
        // refresh() runs first so lastLevel and lastPlayer are current. The player is returned
        // only with a loaded level and during gameplay.
        return lastLevel != null && gameplay() ? lastPlayer : null;
    }

    private boolean accepts(long id) {
        Object current = refresh();
        // refresh() updates lastHandle first, so an id from a replaced window is rejected. A
        // matching id is also rejected while the window is unfocused.
        return id == lastHandle && (boolean) read(focused, current);
    }

    private boolean gameplay() {
        // Reads focus from lastWindow, so it relies on refresh() having run earlier in the same
        // hook.
        return !screenOpen.getAsBoolean() && (boolean) read(focused, lastWindow);
    }

    private static Object read(MethodHandle handle, Object... args) {
        // invokeWithArguments spreads the array over the handle's parameters. Unchecked failures
        // pass through, and checked ones are wrapped.
        try { return handle.invokeWithArguments(args); }
        catch (RuntimeException | Error e) { throw e; }
        catch (Throwable e) { throw new IllegalStateException("Cannot read game event", e); }
    }

    private void mouse(SessionEvents events, Object mouse, int nativeButton,
                       int action, double lines) {
        boolean playing = gameplay();
        // Buttons are observed even outside gameplay, so input still sees presses and releases
        // made while a screen is open. Scroll passes -1 and skips this step.
        if (nativeButton >= 0) input.observeButton(nativeButton, action, playing);
        if (!playing) return;
        Mc261Game.Size s = size.get();
        // A zero or negative GUI size would break the scaling below, so the event is dropped.
        if (s.guiWidth() <= 0 || s.guiHeight() <= 0) return;
        // Scaled GUI coordinates are converted to window pixels. For example, a scaled x of 100
        // with width 1920 and GUI width 960 gives 200.
        float x = (float) ((double) read(mouseX, mouse, lastWindow) * s.width() / s.guiWidth());
        float y = (float) ((double) read(mouseY, mouse, lastWindow) * s.height() / s.guiHeight());
        if (nativeButton >= 0) {
            // Only buttons that map to a binding are sent. Action 1 is reported as a press and
            // anything else as a release.
            input.mouseBinding(nativeButton).ifPresent(binding ->
                    events.pointer(x, y, Keys.mouseButton(binding), action == 1));
        } else if (lines != 0D && Double.isFinite(lines)) {
            events.scroll(x, y, lines);
        }
    }

    List<HookSpec> table(String release, Mc261Render render) {
        ArrayList<HookSpec> specs = new ArrayList<>();
        // Runs at the start of each client tick. Input acts before the vanilla tick only during
        // gameplay.
        specs.add(new HookSpec("quickplay-social-key", CLIENT + "Minecraft#tick()V",
                HookSpec.Site.ENTRY, 1, List.of(), false, (events, args) -> {
                    refresh();
                    if (gameplay()) input.beforeVanillaTick(events);
                }));
        // The first handler gets the native window, the action and the key event in a[0], a[1] and
        // a[2]. It overwrites a[0] with the boolean result of the screen offer, which is false
        // unless the event came from the current focused window. The second handler draws the HUD
        // with the partial tick read from the delta tracker.
        for (HookSpec spec : VanillaHooks.forRelease(release, (events, a) -> {
            boolean valid = accepts((long) a[0]);
            int code = (int) read(key, a[2]);
            int action = (int) a[1];
            if (valid) input.observeKey(code, action, gameplay());
            // A press of native key 291 is offered to the screen as key 60.
            a[0] = valid && code == 291 &&
                    action == 1 && events instanceof ScreenKeyEvents keys &&
                    keys.consumeNativeKey(60, true,
                            false, (int) read(modifiers, a[2]));
        }, (events, a) -> render.hud(events, a[0], (float) read(delta, a[1], false)))) {
            // The release's tick hook keeps its target and site, but its handler refreshes, ticks
            // input with a live gameplay check, then fires the session tick, in that order.
            if ("tick".equals(spec.id())) {
                specs.add(new HookSpec(spec.id(), spec.methodSymbol(), spec.site(),
                        spec.expectedSites(), spec.inputs(), spec.required(),
                        (events, args) -> {
                            refresh();
                            input.tick(events, this::gameplay);
                            events.tick();
                        }));
            } else {
                specs.add(spec);
            }
        }
        specs.add(new HookSpec("pointer",
                MOUSE + "onButton(JLnet/minecraft/client/input/MouseButtonInfo;I)V",
                HookSpec.Site.ENTRY, 1, List.of(-1, 0, 1, 2), false, (events, a) -> {
                    int action = (int) a[3];
                    // Handles only press (1) and release (0) events from the current focused
                    // window.
                    if (!accepts((long) a[1]) || action != 1 &&
                            action != 0) {
                        return;
                    }
                    int id = (int) read(button, a[2]);
                    // Negative ids are skipped because mouse() reads -1 as a scroll.
                    if (id >= 0) mouse(events, a[0], id, action, 0D);
                }));
        specs.add(new HookSpec("scroll", MOUSE + "onScroll(JDD)V",
                HookSpec.Site.ENTRY, 1, List.of(-1, 0, 2), false, (events, a) -> {
                    // Only the second double argument of onScroll is forwarded as the line count.
                    if (accepts((long) a[1])) mouse(events, a[0], -1, 0, (double) a[2]);
                }));
        specs.add(new HookSpec("window-focus", WINDOW + "#onFocus(JZ)V",
                HookSpec.Site.ENTRY, 1, List.of(-1, 0, 1), true, (events, a) -> {
                    // Reacts only to a focus loss on the current window whose event handle matches
                    // that window's handle. Gaining focus, or events for other windows, change
                    // nothing.
                    if ((boolean) a[2] || window.get() != a[0] || (long) read(handle, a[0]) != (long) a[1]) {
                        return;
                    }
                    resetInput();
                }));
        specs.add(new HookSpec("level-change", CLIENT + "Minecraft#setLevel("
                + "Lnet/minecraft/client/multiplayer/ClientLevel;)V",
                HookSpec.Site.ENTRY, 1, List.of(), true, (events, a) -> resetInput()));
        specs.add(new HookSpec("resources", CLIENT + "ResourceLoadStateTracker#finishReload()V",
                HookSpec.Site.LAST_NORMAL_RETURN, 1, List.of(), false,
                (events, a) -> events.resourcesReloaded()));
        specs.add(new HookSpec("gui-submitted", "net/minecraft/client/gui/render/GuiRenderer"
                + "#endFrame()V", HookSpec.Site.LAST_NORMAL_RETURN, 1,
                List.of(), true, (events, a) -> render.afterSubmission()));
        return specs;
    }
}
