/*
 * Receives screen callbacks and forwards drawing, keys, characters, pointer clicks and scrolling
 * to whichever SessionEvents is attached. The attached sink and its set of held keys live together
 * in one volatile Dispatch record, so attach and detach swap both at once. Each handler reads the
 * field once and works on that consistent pair. While nothing is attached, the handlers return
 * false and leave the event to the game.
 */
package neutron.adapter.mc261.game;

import java.util.HashSet;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import neutron.adapter.common.input.ScreenInput;
import neutron.adapter.common.screen.ScreenCallbacks;
import neutron.spi.ScreenKeyEvents;
import neutron.spi.ScreenKind;
import neutron.spi.SessionEvents;

/** Forwards screen drawing and input to the attached session events. */
final class ScreenEvents implements ScreenCallbacks {
	/**
	 * Kept across attach and detach; it is reset when the release signals an input reset and when
	 * a screen closes.
	 */
	private final ScreenInput text = new ScreenInput();
	private final Mc261Game game;
	private final IntFunction<OptionalInt> keyboardBinding;
	private final IntFunction<OptionalInt> mouseBinding;
	private final ReleaseBackends release;
	private volatile Dispatch dispatch;
	/**
	 * held holds the key codes currently pressed, so a second press without a release is reported
	 * as a repeat.
	 */
	private record Dispatch(SessionEvents sink, Set<Integer> held) {}

	ScreenEvents(Mc261Game game, IntFunction<OptionalInt> keyboardBinding,
			IntFunction<OptionalInt> mouseBinding, ReleaseBackends release) {
		this.game = game;
		this.keyboardBinding = keyboardBinding;
		this.mouseBinding = mouseBinding;
		this.release = release;
		// The lambda reads dispatch when the reset fires, not at construction, so it clears
		// whichever held set is attached at that moment.
		release.onInputReset(() -> resetInput(dispatch));
	}

	void bindScreens(Supplier<?> currentScreen, Predicate<ScreenKind> isCurrent) {
		// Ignores draws for any screen other than the game's current one, and draws only for the
		// first ScreenKind the factory reports as current.
		release.ownedScreenEvents(currentScreen, (screen, graphics, x, y, ticks) -> {
			if (screen != currentScreen.get()) return;
			for (ScreenKind kind : ScreenKind.values()) {
				if (isCurrent.test(kind)) {
					drawOwned(kind, graphics, x, y, ticks);
					return;
				}
			}
		});
	}

	void attach(SessionEvents events) {
		dispatch = new Dispatch(events, new HashSet<>());
	}

	void detach() {
		dispatch = null;
	}

	private SessionEvents sink() {
		Dispatch active = dispatch;
		return active == null ? null : active.sink();
	}

	/**
	 * These ids are reported only while a sink is attached, so the session's installer treats them
	 * as active only between install and restore.
	 */
	boolean provides(String id) {
		return dispatch != null && ("screen".equals(id) || "pointer".equals(id)
			|| "scroll".equals(id) || "text".equals(id));
	}

	@Override public void draw(ScreenKind kind, Object graphics, int x, int y,
			float partialTick) {
		// Skips drawing when the release's own installer reports screen as active; drawOwned is
		// then reached only through the callback registered in bindScreens.
		if (!release.hooks().active("screen")) drawOwned(kind, graphics, x, y, partialTick);
	}

	private void drawOwned(ScreenKind kind, Object graphics, int x, int y, float partialTick) {
		SessionEvents sink = sink();
		if (sink == null) return;
		release.withFrame(graphics, partialTick, frame -> {
			// Guards against zero GUI sizes, which would make the coordinates infinite or NaN; for
			// example, x = 100 with guiWidth 480 and pixelWidth 1920 becomes 400.
			if (frame.guiWidth() <= 0 || frame.guiHeight() <= 0) return;
			sink.screen(kind, frame,
				(float)((double)x * frame.pixelWidth() / frame.guiWidth()),
				(float)((double)y * frame.pixelHeight() / frame.guiHeight()));
		});
	}

	@Override public boolean key(ScreenKind kind, int key, int scan, int mods, boolean pressed) {
		Dispatch active = dispatch;
		if (active == null) return false;
		OptionalInt binding = keyboardBinding.apply(key);
		if (binding.isEmpty()) return false;
		// held.add returns false when the key is already down, so a second press is a repeat; keys
		// with no binding return false before the set is touched.
		boolean repeat = pressed && !active.held().add(key);
		if (!pressed) active.held().remove(key);
		ScreenKeyEvents.dispatch(active.sink(), binding.getAsInt(), pressed, repeat, mods);
		return true;
	}

	@Override public boolean character(ScreenKind kind, int value, int mods) {
		SessionEvents sink = sink();
		// The result is whatever ScreenInput.codePoint reports, or false when no sink is attached.
		return sink != null && text.codePoint(value, sink::text);
	}

	@Override public boolean button(ScreenKind kind, double x, double y, int button, int mods,
			boolean pressed, boolean doubleClick) {
		SessionEvents sink = sink();
		OptionalInt binding = mouseBinding.apply(button);
		if (sink == null || binding.isEmpty()) return false;
		Mc261Game.Size size = game.size();
		// Mouse bindings are shifted by 100, so a mapped button binding of 1 is sent as 101; the
		// coordinates are converted to pixels through game.size().
		sink.pointer(size.pixelX(x), size.pixelY(y), binding.getAsInt() + 100, pressed);
		return true;
	}

	@Override public boolean scroll(ScreenKind kind, double x, double y, double horizontal,
			double vertical) {
		SessionEvents sink = sink();
		// Only vertical scrolling is forwarded; a purely horizontal scroll returns false.
		if (sink == null || vertical == 0) return false;
		Mc261Game.Size size = game.size();
		ScreenInput.scroll(sink, x, y, vertical, size.guiWidth(), size.guiHeight(),
			size.width(), size.height());
		return true;
	}

	private void resetInput(Dispatch active) {
		if (active != null) active.held().clear();
		text.reset();
	}

	@Override public void closed(ScreenKind kind) {
		Dispatch active = dispatch;
		// Input is reset even when no sink is attached, and before the sink is told that the
		// screen closed.
		resetInput(active);
		if (active != null) active.sink().closed(kind);
	}
}
