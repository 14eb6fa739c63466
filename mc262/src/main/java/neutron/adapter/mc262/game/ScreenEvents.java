/*
 * Routes the game's screen callbacks (draw, key, character, button, scroll, close) to the attached
 * SessionEvents sink. Each callback returns false when no sink is attached or the input has no
 * binding, which leaves the input to the game. The events field is volatile and each callback
 * reads it once into a local, so a detach partway through a call cannot null it between the check
 * and its use. Drawing runs either through draw() or, while the "screen" hook is active, through
 * the owned-screen listener installed by bindScreens, never both. resetInput clears held keys and
 * text state, and the release backends also trigger it on input reset.
 */
package neutron.adapter.mc262.game;

import java.util.HashSet;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import neutron.adapter.common.input.ScreenInput;
import neutron.adapter.common.input.TextFocus;
import neutron.adapter.common.screen.ScreenCallbacks;
import neutron.spi.ScreenKeyEvents;
import neutron.spi.ScreenKind;
import neutron.spi.SessionEvents;
import neutron.spi.port.TextEditor;

final class ScreenEvents implements ScreenCallbacks {
    private final Mc262Game game;
    private final ScreenInput text = new ScreenInput();
    /**
     * Key codes currently held down. A second press of a key already in this set is reported as a
     * repeat.
     */
    private final Set<Integer> held = new HashSet<>();
    private final IntFunction<OptionalInt> keyboardBinding, mouseBinding;
    private final ReleaseBackends release;
    private final TextFocus textFocus;
    private volatile SessionEvents events;

    ScreenEvents(Mc262Game game, IntFunction<OptionalInt> keyboardBinding, IntFunction<OptionalInt> mouseBinding,
            ReleaseBackends release, TextFocus textFocus) {
        this.textFocus = textFocus;
        this.game = game;
        this.keyboardBinding = keyboardBinding;
        this.mouseBinding = mouseBinding;
        this.release = release;
        // Registered here so that any input reset raised by the release backends also clears this
        // object's held-key and text state.
        release.onInputReset(this::resetInput);
    }

    void bindScreens(Supplier<?> currentScreen, Predicate<ScreenKind> isCurrent) {
        release.ownedScreenEvents(currentScreen, (screen, graphics, x, y, partialTick) -> {
            // The listener can fire for any screen, so it ignores screens other than the current
            // one.
            if (screen != currentScreen.get()) return;
            // Only the first kind, in declaration order, that isCurrent accepts is drawn.
            for (ScreenKind kind : ScreenKind.values()) {
                if (isCurrent.test(kind)) { drawOwned(kind, graphics, x, y, partialTick); return; }
            }
        });
    }

    void attach(SessionEvents events) { this.events = events; }

    void detach() { events = null; }

    private void clearScreenInput() { held.clear(); text.reset(); }

    void resetInput() {
        clearScreenInput();
        if (textFocus != null) textFocus.close();
    }

    /**
     * Screen input is captured only for the click GUI, and only while a sink is attached.
     */
    @Override
    public boolean inputCaptured(ScreenKind kind) { return events != null && kind == ScreenKind.CLICK_GUI; }

    boolean provides(String name) {
        return events != null && ("screen".equals(name) || "pointer".equals(name)
                || "scroll".equals(name) || "text".equals(name));
    }

    @Override
    public void draw(ScreenKind kind, Object graphics, int mx, int my, float pt) {
        // When the "screen" hook is active, the listener from bindScreens already draws, so
        // drawing here too would render the screen twice.
        if (!release.hooks().active("screen")) drawOwned(kind, graphics, mx, my, pt);
    }

    private void drawOwned(ScreenKind kind, Object graphics, int mx, int my, float pt) {
        SessionEvents sink = events;
        if (sink == null) return;
        release.withFrame(graphics, pt, frame -> {
            // Both GUI dimensions must be positive, because they are divisors in the scaling
            // below.
            if (frame.guiWidth() > 0 && frame.guiHeight() > 0) {
                // The mouse position is converted from GUI units to pixels: mx 100 with pixelWidth
                // 1920 and guiWidth 960 gives 200.
                sink.screen(kind, frame, (float) ((double) mx * frame.pixelWidth() / frame.guiWidth()),
                        (float) ((double) my * frame.pixelHeight() / frame.guiHeight()));
                if (textFocus != null) {
                    // A caret exists only when the sink is a TextEditor in TEXT mode. In every
                    // other case the text focus is closed.
                    TextEditor.Caret cr = sink instanceof TextEditor e && e.editorMode() == TextEditor.Mode.TEXT
                            ? e.caret() : null;
                    if (cr != null && frame.pixelWidth() > 0 && frame.pixelHeight() > 0) {
                        // sx and sy are the reverse ratio, converting the caret's pixel rectangle
                        // back to GUI units.
                        float sx = (float) frame.guiWidth() / frame.pixelWidth(),
                              sy = (float) frame.guiHeight() / frame.pixelHeight();
                        // The focus box is one unit wide and runs from the caret top to its
                        // bottom. With sx 0.5, caret x 201 floors to 100, and a top of 40 with
                        // height 18 at sy 0.5 spans y 20 to ceil(29) = 29.
                        int x = (int) Math.floor(cr.x * sx), y = (int) Math.floor(cr.y * sy);
                        textFocus.focus(x, y, x + 1, (int) Math.ceil((cr.y + cr.height) * sy));
                    } else textFocus.close();
                }
            }
        });
    }

    @Override
    public boolean key(ScreenKind kind, int key, int scanCode, int modifiers, boolean down) {
        SessionEvents sink = events; OptionalInt code = keyboardBinding.apply(key);
        if (sink == null || code.isEmpty()) return false;
        // Set.add returns false when the key is already held, which marks a down event as a
        // repeat. A release removes the key so that the next press counts as fresh.
        boolean repeat = down && !held.add(key); if (!down) held.remove(key);
        ScreenKeyEvents.dispatch(sink, code.getAsInt(), down, repeat, modifiers);
        return true;
    }

    @Override
    public boolean character(ScreenKind kind, int cp, int modifiers) {
        SessionEvents sink = events;
        // Whether the character was consumed is decided by text.codePoint, which forwards to the
        // sink's text method.
        return sink != null && text.codePoint(cp, sink::text);
    }

    @Override
    public boolean button(ScreenKind kind, double mx, double my, int button, int modifiers,
            boolean down, boolean doubleClick) {
        SessionEvents sink = events; OptionalInt code = mouseBinding.apply(button);
        if (sink == null || code.isEmpty()) return false;
        Mc262Game.Size s = game.size();
        // mouse bindings are offset by -100; shift back to a button index
        sink.pointer(s.pixelX(mx), s.pixelY(my), code.getAsInt() + 100, down);
        return true;
    }

    @Override
    public boolean scroll(ScreenKind kind, double mx, double my, double dx, double dy) {
        // Only vertical scrolling is forwarded. A zero dy is not consumed, even when dx is
        // nonzero.
        SessionEvents sink = events; if (sink == null || dy == 0) return false;
        Mc262Game.Size s = game.size();
        ScreenInput.scroll(sink, mx, my, dy, s.guiWidth(), s.guiHeight(), s.width(), s.height()); return true;
    }

    @Override
    public void closed(ScreenKind kind) {
        // Input state is reset before the sink is told, so no held key or text state survives the
        // screen closing.
        resetInput(); SessionEvents sink = events; if (sink != null) sink.closed(kind);
    }
}
