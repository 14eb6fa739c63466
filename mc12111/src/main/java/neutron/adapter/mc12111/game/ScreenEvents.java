/*
 * Receives screen callbacks and forwards draw, key, text, mouse button and scroll input to the
 * attached SessionEvents. It returns false when nothing is attached or the input has no binding.
 * attach sets the events and detach clears them, and every callback reads the volatile field once
 * into sink, so a concurrent detach cannot null it mid-call. Held keys and buffered text are
 * cleared both on a release input reset and when a screen closes.
 */
package neutron.adapter.mc12111.game;

import java.util.HashSet;
import java.util.OptionalInt;
import java.util.Set;

import neutron.adapter.common.input.ModernInput;
import neutron.adapter.common.input.ScreenInput;
import neutron.adapter.common.screen.ScreenCallbacks;
import neutron.spi.Keys;
import neutron.spi.ScreenKeyEvents;
import neutron.spi.ScreenKind;
import neutron.spi.SessionEvents;

final class ScreenEvents implements ScreenCallbacks {
    private final ScreenInput text = new ScreenInput();
    /**
     * Keys currently pressed, used to tell a first press from a repeat; only keys that have a
     * keyboard binding are tracked.
     */
    private final Set<Integer> held = new HashSet<>();
    private final Mc12111Game game;
    private final ModernInput input;
    private final ReleaseBackends release;
    private volatile SessionEvents events;

    ScreenEvents(Mc12111Game game, ModernInput input, ReleaseBackends release) {
        this.game = game;
        this.input = input;
        this.release = release;
        // Lets release trigger the same clearing of held keys and text state that a screen close
        // does.
        release.onInputReset(this::resetInput);
    }

    void attach(SessionEvents events) {
        this.events = events;
    }

    void detach() {
        this.events = null;
    }

    boolean provides(String feature) {
        return events != null && (
                "screen".equals(feature) || "pointer".equals(feature)
                        || "scroll".equals(feature) || "text".equals(feature));
    }

    @Override
    public void draw(ScreenKind kind, Object guiGraphics, int mouseX, int mouseY, float partialTick) {
        SessionEvents sink = events;
        if (sink == null) {
            return;
        }
        release.withFrame(guiGraphics, partialTick, frame -> {
            // A zero gui size would divide by zero in the scaling below.
            if (frame.guiWidth() <= 0 || frame.guiHeight() <= 0) {
                return;
            }
            // Mouse positions arrive in gui units and are scaled to pixels. For example, mouseX
            // 100 with guiWidth 480 and pixelWidth 1920 gives 100 * 1920 / 480 = 400.
            sink.screen(kind, frame,
                    (float) ((double) mouseX * frame.pixelWidth() / frame.guiWidth()),
                    (float) ((double) mouseY * frame.pixelHeight() / frame.guiHeight()));
        });
    }

    @Override
    public boolean key(ScreenKind kind, int key, int scan, int modifiers, boolean pressed) {
        SessionEvents sink = events;
        OptionalInt value = input.keyboardBinding(key);
        if (sink == null || value.isEmpty()) {
            return false;
        }
        // add returns false for a key already held, so the first press gives repeat false and
        // every further press before release gives repeat true.
        boolean repeat = pressed && !held.add(key);
        if (!pressed) {
            held.remove(key);
        }
        ScreenKeyEvents.dispatch(sink, value.getAsInt(), pressed, repeat, modifiers);
        return true;
    }

    @Override
    public boolean character(ScreenKind kind, int codePoint, int modifiers) {
        SessionEvents sink = events;
        return sink != null && text.codePoint(codePoint, sink::text);
    }

    @Override
    public boolean button(ScreenKind kind, double x, double y, int button, int modifiers,
                          boolean pressed, boolean doubleClick) {
        SessionEvents sink = events;
        OptionalInt value = input.mouseBinding(button);
        if (sink == null || value.isEmpty()) {
            return false;
        }
        Mc12111Game.Size size = game.size();
        sink.pointer(size.pixelX(x), size.pixelY(y),
                Keys.mouseButton(value.getAsInt()), pressed);
        return true;
    }

    @Override
    public boolean scroll(ScreenKind kind, double mouseX, double mouseY,
                          double horizontal, double vertical) {
        SessionEvents sink = events;
        // Horizontal-only scroll is not forwarded.
        if (sink == null || vertical == 0) {
            return false;
        }
        Mc12111Game.Size size = game.size();
        ScreenInput.scroll(sink, mouseX, mouseY, vertical,
                size.guiWidth(), size.guiHeight(), size.width(), size.height());
        return true;
    }

    private void resetInput() {
        held.clear();
        text.reset();
    }

    @Override
    public void closed(ScreenKind kind) {
        resetInput();
        SessionEvents sink = events;
        if (sink != null) {
            sink.closed(kind);
        }
    }
}
