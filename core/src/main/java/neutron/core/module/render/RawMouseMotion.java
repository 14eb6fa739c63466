/*
 * Picks the mouse delta source for one tick. Raw deltas are used while raw events keep coming, and
 * the module falls back to the vanilla delta 25 ms after raw motion stops. Raw input is reported
 * unavailable after repeated vanilla-only movement.
 */
package neutron.core.module.render;

/** Chooses the raw or vanilla mouse delta for a tick and falls back shortly after raw input stops. */
final class RawMouseMotion {
    /**
     * UNAVAILABLE is returned for a negative event count and after the missing limit is reached.
     */
    enum Source { RAW, VANILLA, UNAVAILABLE }

    /**
     * Counts vanilla-moved ticks since the last raw motion; it is reset only by raw motion or
     * reset().
     */
    static final int MISSING_EVENT_LIMIT = 8;
    private static final long RAW_GRACE_NANOS = 25_000_000L;
    private int missing;
    private long lastRawMotion;
    private boolean hasRawMotion;
    private boolean usedVanilla;
    private double remainderX;
    private double remainderY;
    int x;
    int y;

    /**
     * On RAW, x and y hold the rounded delta for this call; they are not updated for other
     * results.
     */
    Source sample(int events, double dx, double dy, boolean vanillaMoved, long now) {
        if (events < 0) return Source.UNAVAILABLE;
        if (events > 0 && (dx != 0 || dy != 0)) {
            missing = 0;
            lastRawMotion = now;
            hasRawMotion = true;
            // The first raw motion after vanilla use returns VANILLA once and clears the
            // fractional remainders.
            if (usedVanilla) {
                usedVanilla = false;
                remainderX = remainderY = 0;
                return Source.VANILLA;
            }
        } else if (!hasRawMotion || now - lastRawMotion >= RAW_GRACE_NANOS) {
            if (vanillaMoved) {
                usedVanilla = true;
                if (++missing >= MISSING_EVENT_LIMIT) return Source.UNAVAILABLE;
            }
            return Source.VANILLA;
        }

        // Fractions carry over between calls. Example: remainder 0.3 plus dx 1.4 is 1.7, giving x
        // 2 and remainder -0.3. The Y delta is subtracted, which inverts its sign.
        double totalX = remainderX + dx;
        double totalY = remainderY - dy;
        x = (int) Math.round(totalX);
        y = (int) Math.round(totalY);
        remainderX = totalX - x;
        remainderY = totalY - y;
        return Source.RAW;
    }

    void reset() {
        missing = 0;
        hasRawMotion = usedVanilla = false;
        remainderX = remainderY = 0;
    }
}
