/*
 * Builds the 1.20.1 hook specifications that route client ticks, keys, mouse buttons, scrolling,
 * window focus, level changes, resource reloads and HUD drawing into session events and input
 * state. Every input hook checks the event's window handle against the current window and the
 * focus flag. Whenever the window object or its handle changes, currentWindow resets input, the
 * zoom policy and the backends' reset callback. Mouse positions are rescaled from the window's
 * screen size to its pixel size before becoming pointer or scroll events.
 */
package neutron.adapter.mc1201.hooks;

import java.lang.invoke.MethodHandle;
import java.util.ArrayList;
import java.util.List;

import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.events.HookSpec;
import neutron.adapter.common.events.VanillaHooks;
import neutron.adapter.common.input.ModernInput;
import neutron.adapter.common.visual.ModernZoom;
import neutron.adapter.mc1201.game.Mc1201Game;
import neutron.adapter.mc1201.render.Mc1201Render;
import neutron.spi.Host;
import neutron.spi.Keys;
import neutron.spi.NameResolver;
import neutron.spi.ScreenKeyEvents;
import neutron.spi.SessionEvents;

final class Mc1201Hooks {
    private static final String CLIENT = "net/minecraft/client/", MC = CLIENT + "Minecraft#",
        MOUSE = CLIENT + "MouseHandler#", WINDOW = "com/mojang/blaze3d/platform/Window#";

    private final Host host;
    private final Mc1201Game game;
    private final ModernInput input;
    private final Mc1201Render render;
    private final Runnable reset;
    private final MethodHandle window, windowHandle, focused, screenWidth, screenHeight, width,
        height, xpos, ypos, options, hideGui;
    private long lastWindow;
    private Object lastWindowObject;
    /**
     * Set once zoom has bound; its policy is reset along with input and it is told before each
     * input event is checked.
     */
    ModernZoom zoom;

    Mc1201Hooks(Host host, NameResolver names, Mc1201Game game, ModernInput input,
        Mc1201Render render, Runnable reset) {
        this.host = host;
        this.game = game;
        this.input = input;
        this.render = render;
        this.reset = reset;
        MemberBindings b = new MemberBindings(host, names);
        window = b.bind(MC + "getWindow()Lcom/mojang/blaze3d/platform/Window;",
            MemberBindings.Kind.VIRTUAL);
        windowHandle = b.bind(WINDOW + "getWindow()J", MemberBindings.Kind.VIRTUAL);
        focused = b.bind(MC + "isWindowActive()Z", MemberBindings.Kind.VIRTUAL);
        screenWidth = b.bind(WINDOW + "getScreenWidth()I", MemberBindings.Kind.VIRTUAL);
        screenHeight = b.bind(WINDOW + "getScreenHeight()I", MemberBindings.Kind.VIRTUAL);
        width = b.bind(WINDOW + "getWidth()I", MemberBindings.Kind.VIRTUAL);
        height = b.bind(WINDOW + "getHeight()I", MemberBindings.Kind.VIRTUAL);
        xpos = b.bind(MOUSE + "xpos()D", MemberBindings.Kind.VIRTUAL);
        ypos = b.bind(MOUSE + "ypos()D", MemberBindings.Kind.VIRTUAL);
        options = b.bind(MC + "options", MemberBindings.Kind.GET);
        hideGui = b.bind(CLIENT + "Options#hideGui", MemberBindings.Kind.GET);
    }

    private static Object read(MethodHandle handle, Object target) {
        return MemberBindings.call(handle, target);
    }

    private void resetInput() {
        input.reset();
        if (zoom != null) zoom.resetPolicy();
        reset.run();
    }

    /** The current window's native handle; a new window object or handle resets input once. */
    long currentWindow() {
        Object current = read(window, game.minecraft());
        long handle = (long) read(windowHandle, current);
        if (current != lastWindowObject || handle != lastWindow) {
            resetInput();
            lastWindowObject = current;
            lastWindow = handle;
        }
        return handle;
    }

    private boolean accepts(long eventWindow) {
        if (zoom != null) zoom.beforeInput();
        return currentWindow() == eventWindow && (boolean) read(focused, game.minecraft());
    }

    private boolean gameplay() {
        return !game.isScreenOpen();
    }

    private void mouse(SessionEvents events, Object handler, int button, int action, double scroll) {
        boolean gameplay = gameplay();
        // Buttons are recorded even with a screen open; pointer and scroll events only in gameplay.
        if (button >= 0) input.observeButton(button, action, gameplay);
        if (!gameplay) return;
        Object current = read(window, game.minecraft());
        int definedWidth = (int) read(screenWidth, current), definedHeight = (int) read(screenHeight, current);
        if (definedWidth <= 0 || definedHeight <= 0) return;
        float x = (float) ((double) read(xpos, handler) * (int) read(width, current) / definedWidth);
        float y = (float) ((double) read(ypos, handler) * (int) read(height, current) / definedHeight);
        if (button >= 0) input.mouseBinding(button).ifPresent(
            value -> events.pointer(x, y, Keys.mouseButton(value), action == 1));
        else if (scroll != 0 && Double.isFinite(scroll)) events.scroll(x, y, scroll);
    }

    /** The HUD is drawn only while hideGui is off. */
    private void hud(SessionEvents events, Object graphics, float partialTick) {
        if (!(boolean) read(hideGui, read(options, game.minecraft())))
            render.withFrame(graphics, partialTick, events::hud);
    }

    List<HookSpec> table() {
        ArrayList<HookSpec> specs = new ArrayList<>();
        specs.add(new HookSpec("quickplay-social-key", MC + "tick()V", HookSpec.Site.ENTRY, 1,
            List.of(), false, (events, args) -> {
                currentWindow();
                if (gameplay()) input.beforeVanillaTick(events);
            }));
        for (HookSpec spec : VanillaHooks.forRelease(host.releaseId(), (events, args) -> {
                boolean valid = accepts((long) args[0]);
                if (valid) input.observeKey((int) args[1], (int) args[3], gameplay());
                // The result overwrites args[0]: true only when a screen key handler consumed a
                // focused, current-window press of native key 291.
                args[0] = valid && (int) args[1] == 291 && (int) args[3] == 1
                    && events instanceof ScreenKeyEvents keys
                    && keys.consumeNativeKey(60, true, false, (int) args[4]);
            }, (events, args) -> hud(events, args[0], (float) args[1]))) {
            if ("tick".equals(spec.id())) {
                specs.add(new HookSpec(spec.id(), spec.methodSymbol(), spec.site(),
                    spec.expectedSites(), spec.inputs(), spec.required(), (events, args) -> {
                        currentWindow();
                        input.tick(events, this::gameplay);
                        events.tick();
                    }));
            } else {
                specs.add(spec);
            }
        }
        specs.add(new HookSpec("pointer", MOUSE + "onPress(JIII)V", HookSpec.Site.ENTRY, 1,
            List.of(-1, 0, 1, 2), false, (events, args) -> {
                int action = (int) args[3];
                if (!accepts((long) args[1]) || (int) args[2] < 0
                    || action != 0 && action != 1) return;
                mouse(events, args[0], (int) args[2], action, 0);
            }));
        specs.add(new HookSpec("scroll", MOUSE + "onScroll(JDD)V", HookSpec.Site.ENTRY, 1,
            List.of(-1, 0, 2), false, (events, args) -> {
                if (accepts((long) args[1])) mouse(events, args[0], -1, 0, (double) args[2]);
            }));
        specs.add(new HookSpec("window-focus", MC + "setWindowActive(Z)V", HookSpec.Site.ENTRY,
            1, List.of(0), true, (events, args) -> {
                if (!(boolean) args[0]) resetInput();
            }));
        specs.add(new HookSpec("level-change", MC
            + "updateLevelInEngines(Lnet/minecraft/client/multiplayer/ClientLevel;)V",
            HookSpec.Site.ENTRY, 1, List.of(), true, (events, args) -> resetInput()));
        specs.add(new HookSpec("resources",
            "net/minecraft/client/ResourceLoadStateTracker#finishReload()V",
            HookSpec.Site.LAST_NORMAL_RETURN, 1, List.of(), false,
            (events, args) -> events.resourcesReloaded()));
        return List.copyOf(specs);
    }
}
