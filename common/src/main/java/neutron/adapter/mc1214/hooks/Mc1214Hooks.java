/*
 * Builds the hook specifications that route client ticks, keys, mouse buttons, scrolling, window
 * focus, level changes, resource reloads and HUD drawing into session events and input state.
 * Every input hook checks the event's window handle against the current window and the focus flag.
 * Whenever the window object or its handle changes, currentWindow resets input, the zoom policy
 * and the screen reset callback. Mouse positions are rescaled from the window's screen size to the
 * game's size before becoming pointer or scroll events.
 */
package neutron.adapter.mc1214.hooks;

import java.lang.invoke.MethodHandle;
import java.util.ArrayList;
import java.util.List;

import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.binding.MemberBindings.Kind;
import neutron.adapter.common.events.HookSpec;
import neutron.adapter.common.events.VanillaHooks;
import neutron.adapter.common.input.ModernInput;
import neutron.adapter.common.visual.ModernZoom;
import neutron.adapter.mc1214.game.Mc1214Game;
import neutron.adapter.mc1214.render.Mc1214Renderer;
import neutron.spi.Keys;
import neutron.spi.ScreenKeyEvents;
import neutron.spi.SessionEvents;

final class Mc1214Hooks {
  private static final String CLIENT = "net/minecraft/client/", MC = CLIENT + "Minecraft#",
      MOUSE = CLIENT + "MouseHandler#", WINDOW = "com/mojang/blaze3d/platform/Window#";

  private final Mc1214Game game;
  private final ModernInput input;
  private final Mc1214Renderer renderer;
  private final MethodHandle windowHandle, focused, width, height, xpos, ypos, partial, options,
      hideGui;
  private long lastWindow;
  private Object lastWindowObject;
  private Runnable screenReset;
  /**
   * Optional; when set, its policy is reset along with input and it is notified before each input
   * event is checked.
   */
  ModernZoom zoom;

  Mc1214Hooks(MemberBindings b, Mc1214Game game, ModernInput input, Mc1214Renderer renderer) {
    this.game = game;
    this.input = input;
    this.renderer = renderer;
    windowHandle = b.bind(WINDOW + "getWindow()J", Kind.VIRTUAL);
    focused = b.bind(MC + "isWindowActive()Z", Kind.VIRTUAL);
    width = b.bind(WINDOW + "getScreenWidth()I", Kind.VIRTUAL);
    height = b.bind(WINDOW + "getScreenHeight()I", Kind.VIRTUAL);
    xpos = b.bind(CLIENT + "MouseHandler#xpos()D", Kind.VIRTUAL);
    ypos = b.bind(CLIENT + "MouseHandler#ypos()D", Kind.VIRTUAL);
    options = b.bind(MC + "options", Kind.GET);
    hideGui = b.bind(CLIENT + "Options#hideGui", Kind.GET);
    partial = b.bind("net/minecraft/client/DeltaTracker#getGameTimeDeltaPartialTick(Z)F",
        Kind.VIRTUAL);
  }

  /**
   * Invokes a one-argument getter, rethrowing unchecked failures unchanged and wrapping checked
   * ones in IllegalStateException.
   */
  private static Object read(MethodHandle handle, Object target) {
    try {
      return handle.invoke(target);
    } catch (RuntimeException | Error e) {
      throw e;
    } catch (Throwable e) {
      throw new IllegalStateException(e);
    }
  }

  private float hudTime(Object tracker) {
    try {
      // The partial tick, read with false as its argument, becomes the frame time passed to HUD
      // drawing.
      return (float) partial.invoke(tracker, false);
    } catch (RuntimeException | Error e) {
      throw e;
    } catch (Throwable e) {
      throw new IllegalStateException(e);
    }
  }

  void onInputReset(Runnable reset) {
    screenReset = reset;
  }

  private void resetInput() {
    input.reset();
    if (zoom != null) zoom.resetPolicy();
    if (screenReset != null) screenReset.run();
  }

  long currentWindow() {
    Object current = game.window();
    long handle = (long) read(windowHandle, current);
    // A changed window object or native handle counts as a new window; lastWindowObject starts
    // null, so the first call with a window also resets once.
    if (current != lastWindowObject || handle != lastWindow) {
      resetInput();
      lastWindowObject = current;
      lastWindow = handle;
    }
    return handle;
  }

  private boolean accepts(long eventWindow) {
    // zoom is notified before the window check, so it runs even for events that are then rejected.
    if (zoom != null) zoom.beforeInput();
    return currentWindow() == eventWindow && (boolean) read(focused, game.minecraft());
  }

  private boolean gameplay() {
    return !game.isScreenOpen();
  }

  private void mouse(SessionEvents events, Object handler, int button, int action, double scroll) {
    boolean gameplay = gameplay();
    // Button state is recorded even with a screen open, but pointer and scroll events are sent
    // only in gameplay.
    if (button >= 0) input.observeButton(button, action, gameplay);
    if (!gameplay) return;
    Object window = game.window();
    Mc1214Game.Size size = this.game.size();
    int definedWidth = (int) read(width, window), definedHeight = (int) read(height, window);
    // A zero or negative window size would break the scaling below, so such events are dropped.
    if (definedWidth <= 0 || definedHeight <= 0) return;
    // Scaled from window pixels to the game's size: a 1920-wide window with a game width of 960
    // turns xpos 800 into 400.
    float x = (float) ((double) read(xpos, handler) * size.width() / definedWidth);
    float y = (float) ((double) read(ypos, handler) * size.height() / definedHeight);
    if (button >= 0) input.mouseBinding(button).ifPresent(
        value -> events.pointer(x, y, Keys.mouseButton(value), action == 1));
    else if (scroll != 0 && Double.isFinite(scroll)) events.scroll(x, y, scroll);
  }

  void hud(SessionEvents events, Object graphics, Object tracker) {
    // The HUD is drawn only while hideGui is off.
    if (!(boolean) read(hideGui, read(options, game.minecraft())))
      renderer.withFrame(graphics, hudTime(tracker), events::hud);
  }

  List<HookSpec> table(String loader) {
    ArrayList<HookSpec> specs = new ArrayList<>();
    // The window is refreshed on every client tick, and the vanilla-tick input step runs only in
    // gameplay.
    specs.add(new HookSpec("quickplay-social-key", MC + "tick()V", HookSpec.Site.ENTRY, 1,
        List.of(), false, (events, args) -> {
          currentWindow();
          if (gameplay()) input.beforeVanillaTick(events);
        }));
    for (HookSpec spec : VanillaHooks.forRelease("1.21.4", (events, args) -> {
          boolean valid = accepts((long) args[0]);
          if (valid) input.observeKey((int) args[1], (int) args[3], gameplay());
          // Only a focused, current-window key event with these values can be consumed by a screen
          // key handler; the result overwrites args[0] for the hook to read back.
          boolean consumed = valid && (int) args[1] == 291 && (int) args[3] == 1
              && events instanceof ScreenKeyEvents keys
              && keys.consumeNativeKey(60, true, false, (int) args[4]);
          args[0] = consumed;
        }, (events, args) -> hud(events, args[0], args[1]))) {
      // On neoforge the vanilla hud hook is dropped; on forge it is kept but made optional.
      if ("hud".equals(spec.id()) && "neoforge".equals(loader)) continue;
      if ("hud".equals(spec.id()) && "forge".equals(loader))
        specs.add(new HookSpec(spec.id(), spec.methodSymbol(), spec.site(), spec.expectedSites(),
            spec.inputs(), false, spec.observer()));
      else if ("tick".equals(spec.id()))
        specs.add(new HookSpec(spec.id(), spec.methodSymbol(), spec.site(), spec.expectedSites(),
            spec.inputs(), spec.required(), (events, args) -> {
              currentWindow();
              input.tick(events, this::gameplay);
              events.tick();
            }));
      else specs.add(spec);
    }
    specs.add(new HookSpec("pointer", MOUSE + "onPress(JIII)V", HookSpec.Site.ENTRY, 1,
        List.of(-1, 0, 1, 2), false, (events, args) -> {
          int action = (int) args[3];
          // Only presses (1) and releases (0) of non-negative buttons from the current focused
          // window pass.
          if (!accepts((long) args[1]) || (int) args[2] < 0
              || action != 0 && action != 1) return;
          mouse(events, args[0], (int) args[2], action, 0);
        }));
    specs.add(new HookSpec("scroll", MOUSE + "onScroll(JDD)V", HookSpec.Site.ENTRY, 1,
        List.of(-1, 0, 2), false, (events, args) -> {
          // Button -1 sends mouse() down its scroll branch, using the second double argument as
          // the amount.
          if (accepts((long) args[1])) mouse(events, args[0], -1, 0, (double) args[2]);
        }));
    specs.add(new HookSpec("window-focus", MC + "setWindowActive(Z)V", HookSpec.Site.ENTRY,
        1, List.of(0), true, (events, args) -> {
          // Losing focus resets input; gaining focus does nothing.
          if (!(boolean) args[0]) resetInput();
        }));
    specs.add(new HookSpec("level-change", MC
        + "updateLevelInEngines(Lnet/minecraft/client/multiplayer/ClientLevel;)V",
        HookSpec.Site.ENTRY, 1, List.of(), true, (events, args) -> resetInput()));
    specs.add(new HookSpec("resources",
        "net/minecraft/client/ResourceLoadStateTracker#finishReload()V",
        HookSpec.Site.LAST_NORMAL_RETURN, 1, List.of(), false,
        (events, args) -> events.resourcesReloaded()));
    // The returned list is an unmodifiable copy.
    return List.copyOf(specs);
  }
}
