/*
 * Shows the left and right clicks of the last second. Mouse presses reach the module as mouse
 * bindings through onKeyPressed; MousePressCounts counts them, and every new press is stamped with
 * the time it was first seen, so presses older than one second drop out of the rate.
 */
package neutron.core.module.hud;

import java.util.ArrayDeque;
import java.util.Deque;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;
import neutron.spi.Keys;

/** Clicks-per-second readout for both mouse buttons. */
public final class CpsModule extends HudElement {
    private final MousePressCounts presses = new MousePressCounts();
    private final Deque<Long> left = new ArrayDeque<>(), right = new ArrayDeque<>();
    /** Presses of each button already stamped. */
    private long seenLeft, seenRight;
    private final HudFormat format = new HudFormat(this, "CPS", "{value} {label}");

    public CpsModule(GameAccess game) {
        super(game, "CPS", "Shows your clicks per second.", Category.HUD,
                0, 8, HudLayout.Anchor.TOP_LEFT, 8, 40, 0xFFFFFFFF);
    }

    @Override
    public void onKeyPressed(int keyCode) {
        if (Keys.isMouse(keyCode)) presses.observe(Keys.mouseButton(keyCode), true);
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        long now = System.currentTimeMillis();
        seenLeft = stamp(left, seenLeft, presses.count(0), now);
        seenRight = stamp(right, seenRight, presses.count(1), now);
        drawSingleValue(r, screenWidth, screenHeight, boxWidth.getFloat(), format, color(),
                format.line(left.size() + " | " + right.size()));
    }

    /** Adds a time for each press not seen yet, drops times older than a second; returns the new seen count. */
    private static long stamp(Deque<Long> times, long seen, long count, long now) {
        for (; seen < count; seen++) times.addLast(now);
        while (!times.isEmpty() && now - times.peekFirst() >= 1000L) times.removeFirst();
        return seen;
    }
}
