/*
 * Keeps running counts of down events for buttons 0 and 1, ignoring releases and any other button
 * index.
 */
package neutron.core.module.hud;

/** Counts presses of the primary and secondary mouse buttons. */
public final class MousePressCounts {
    private final long[] presses = new long[2];

    public void observe(int button, boolean down) {
        if (down && button >= 0 && button < presses.length) presses[button]++;
    }

    public long count(int button) {
        return presses[button];
    }
}
