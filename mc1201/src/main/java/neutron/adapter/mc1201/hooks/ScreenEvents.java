/*
 * Forwards the draw, key, character, button and scroll callbacks of the screens the session opens
 * to the session events current at each call. Input counts as consumed only while events are
 * installed and the key or button has a binding. Held keys flag repeats; they and the text state
 * are reset when a screen closes or input is reset.
 */
package neutron.adapter.mc1201.hooks;

import java.util.HashSet;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Supplier;

import neutron.adapter.common.input.ModernInput;
import neutron.adapter.common.input.ScreenInput;
import neutron.adapter.common.screen.ScreenCallbacks;
import neutron.adapter.mc1201.render.Mc1201Render;
import neutron.spi.ScreenKeyEvents;
import neutron.spi.ScreenKind;
import neutron.spi.SessionEvents;

final class ScreenEvents implements ScreenCallbacks {
    private final ScreenInput text = new ScreenInput();
    private final Set<Integer> held = new HashSet<>();
    private final ModernInput input;
    private final Mc1201Render render;
    private final Supplier<SessionEvents> sink;

    ScreenEvents(ModernInput input, Mc1201Render render, Supplier<SessionEvents> sink) {
        this.input = input;
        this.render = render;
        this.sink = sink;
    }

    /** GUI coordinates become pixels; frames with no GUI size are skipped. */
    @Override public void draw(ScreenKind kind, Object graphics, int x, int y, float partialTick) {
        SessionEvents events = sink.get();
        if (events == null) return;
        render.withFrame(graphics, partialTick, frame -> {
            if (frame.guiWidth() > 0 && frame.guiHeight() > 0)
                events.screen(kind, frame, (float) (x * (double) frame.pixelWidth() / frame.guiWidth()),
                    (float) (y * (double) frame.pixelHeight() / frame.guiHeight()));
        });
    }

    /** A second press without a release between is dispatched as a repeat. */
    @Override public boolean key(ScreenKind kind, int key, int scan, int mods, boolean pressed) {
        SessionEvents events = sink.get();
        if (!pressed) held.remove(key);
        OptionalInt binding = input.keyboardBinding(key);
        if (events == null || binding.isEmpty()) return false;
        boolean repeat = pressed && !held.add(key);
        ScreenKeyEvents.dispatch(events, binding.getAsInt(), pressed, repeat, mods);
        return true;
    }

    @Override public boolean character(ScreenKind kind, int value, int mods) {
        SessionEvents events = sink.get();
        return events != null && text.character((char) value, events::text);
    }

    /** Mouse bindings are sent shifted by 100, as pointer buttons. */
    @Override public boolean button(ScreenKind kind, double x, double y, int button, int mods,
        boolean pressed, boolean doubleClick) {
        SessionEvents events = sink.get();
        OptionalInt binding = input.mouseBinding(button);
        if (events == null || binding.isEmpty()) return false;
        Mc1201Render.Size size = render.size();
        if (size.guiWidth() <= 0 || size.guiHeight() <= 0) return false;
        events.pointer((float) (x * size.width() / size.guiWidth()),
            (float) (y * size.height() / size.guiHeight()), binding.getAsInt() + 100, pressed);
        return true;
    }

    @Override public boolean scroll(ScreenKind kind, double x, double y, double horizontal,
        double vertical) {
        SessionEvents events = sink.get();
        if (events == null || vertical == 0) return false;
        Mc1201Render.Size size = render.size();
        ScreenInput.scroll(events, x, y, vertical, size.guiWidth(), size.guiHeight(), size.width(),
            size.height());
        return true;
    }

    void reset() {
        held.clear();
        text.reset();
    }

    @Override public void closed(ScreenKind kind) {
        reset();
        SessionEvents events = sink.get();
        if (events != null) events.closed(kind);
    }
}
