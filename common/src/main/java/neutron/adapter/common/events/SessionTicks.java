/*
 * Wraps a SessionEvents so that an observer runs at the start of every tick, while all other
 * callbacks are forwarded to the wrapped target unchanged.
 */
package neutron.adapter.common.events;

import neutron.spi.Frame;
import neutron.spi.QuickplayKeyEvents;
import neutron.spi.ScreenKeyEvents;
import neutron.spi.ScreenKind;
import neutron.spi.SessionEvents;

public final class SessionTicks {
  private SessionTicks() {}

  public static SessionEvents observe(SessionEvents target, Runnable observer) {
    // The wrapper always implements both key capability interfaces, so capability queries fall
    // back to false when the target lacks them.
    class ObservedEvents implements QuickplayKeyEvents, ScreenKeyEvents {
      @Override public boolean claimsQuickplayKey(int binding) {
        return target instanceof QuickplayKeyEvents quickplay && quickplay.claimsQuickplayKey(binding);
      }
      /**
       * The observer runs before the target's tick; if it throws, the target does not tick.
       */
      @Override public void tick() { observer.run(); target.tick(); }
      @Override public void key(int binding, boolean pressed, boolean repeat) {
        target.key(binding, pressed, repeat);
      }
      @Override public boolean consumeNativeKey(int binding, boolean pressed, boolean repeat, int modifiers) {
        return target instanceof ScreenKeyEvents keys && keys.consumeNativeKey(binding, pressed, repeat, modifiers);
      }
      /**
       * Hands the target to ScreenKeyEvents.dispatch, so the target need not implement
       * ScreenKeyEvents itself.
       */
      public void screenKey(int binding, boolean pressed, boolean repeat, int modifiers) {
        ScreenKeyEvents.dispatch(target, binding, pressed, repeat, modifiers);
      }
      @Override public void text(int codePoint) { target.text(codePoint); }
      @Override public void pointer(float x, float y, int button, boolean pressed) {
        target.pointer(x, y, button, pressed);
      }
      @Override public void scroll(float x, float y, double lines) { target.scroll(x, y, lines); }
      @Override public void hud(Frame frame) { target.hud(frame); }
      @Override public void screen(ScreenKind kind, Frame frame, float x, float y) {
        target.screen(kind, frame, x, y);
      }
      @Override public void closed(ScreenKind kind) { target.closed(kind); }
      @Override public void resourcesReloaded() { target.resourcesReloaded(); }
    }
    return new ObservedEvents();
  }
}
