/*
 * World-anchored text labels plus what a marker tool needs: the world, window focus, the point the
 * crosshair aims at, a client-only chat line and an alert sound. Labels are recorded only inside
 * the draw callback that refresh runs.
 */
package neutron.spi.port;

import neutron.spi.HookInstaller;

public interface WorldMarkers {
    boolean available(HookInstaller hooks);

    Object world();

    boolean focused();

    /** The aimed block or entity point, or null. */
    Point target();

    void localMessage(String text);

    void ding(float volume);

    /** Sets the draw callback; null clears the labels and stops the sounds started by ding. */
    void onDraw(Runnable callback);

    /** Runs the draw callback and replaces the labels with the ones it records. */
    void refresh();

    void label(double x, double y, double z, String text, int color, float scale, boolean shadow,
            int background);

    void label(Point hit, String text, int color, float scale, boolean shadow, int background);

    /** A world point; a block hit also carries the struck face's step on each axis. */
    final class Point {
        public final double x;
        public final double y;
        public final double z;
        public final int nx;
        public final int ny;
        public final int nz;

        public Point(double x, double y, double z) {
            this(x, y, z, 0, 0, 0);
        }

        public Point(double x, double y, double z, int nx, int ny, int nz) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
        }
    }
}
