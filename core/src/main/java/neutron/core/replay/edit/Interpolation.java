/*
 * How values are blended between two neighbouring keyframes: LINEAR goes straight from one to the
 * next, CATMULL_ROM runs a Catmull-Rom spline through the keys, which also weighs the key before
 * and the key after, so the curve passes every key without a kink.
 */
package neutron.core.replay.edit;

public enum Interpolation {
    LINEAR, CATMULL_ROM;

    /**
     * The value at fraction t (0 to 1) of the way from {@code from} to {@code to}; {@code before}
     * and {@code after} are the keys either side, or the end keys repeated at the path's ends.
     */
    public double between(double before, double from, double to, double after, double t) {
        if (this == LINEAR) return from + (to - from) * t;
        double t2 = t * t, t3 = t2 * t;
        return 0.5 * (2 * from + (to - before) * t
                + (2 * before - 5 * from + 4 * to - after) * t2
                + (3 * from - before - 3 * to + after) * t3);
    }
}
