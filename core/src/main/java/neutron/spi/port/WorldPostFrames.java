/*
 * Runs listeners once per world frame, before the post effects are read, so they can set the
 * frame's effects.
 */
package neutron.spi.port;

public interface WorldPostFrames {
    void add(Runnable listener);

    void remove(Runnable listener);

    /** Runs every listener. */
    void update();
}
