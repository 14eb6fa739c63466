/*
 * The adapter's RenderDetailsAccess as Render Details and Render Performance share it: each module
 * sets its own entries (clouds, shadows, tooltip, alternate blocks, bobbing) and the port always
 * gets all five. -1 keeps the game's own value; otherwise 0 is off, and clouds 1 fast, 2 fancy.
 */
package neutron.core.module.mods.renderdetails;

import neutron.spi.port.RenderDetailsAccess;

public final class RenderDetails {
    public static final int CLOUDS = 0, SHADOWS = 1, TOOLTIP = 2, ALTERNATE = 3, BOBBING = 4;
    private final RenderDetailsAccess port;
    private final int[] values = {-1, -1, -1, -1, -1};

    public RenderDetails(RenderDetailsAccess port) {
        this.port = port;
    }

    /** Sets the entries from first on and hands the port all five. */
    public void set(int first, int... next) {
        System.arraycopy(next, 0, values, first, next.length);
        port.details(values[CLOUDS], values[SHADOWS], values[TOOLTIP], values[ALTERNATE], values[BOBBING]);
    }
}
