/*
 * Replay time driven by the system clock: while running, replay time advances by the elapsed real
 * time times the speed. tick brings the time up to now and returns it; timeNanos returns the time
 * as of the last tick or seek. Pausing, seeking and speed changes first settle the time so far and
 * then restart the measurement from the current instant. A new clock runs at speed 1 from zero.
 */
package neutron.core.replay.playback;

import java.util.function.LongSupplier;

public final class ReplayClock {
    private final LongSupplier nanoTime;
    /** Replay time at the anchor instant. */
    private long base;
    /** System time the measurement started from. */
    private long anchor;
    private long time;
    private double speed = 1.0;
    private boolean paused;

    public ReplayClock() {
        this(System::nanoTime);
    }

    ReplayClock(LongSupplier nanoTime) {
        this.nanoTime = nanoTime;
        anchor = nanoTime.getAsLong();
    }

    public long tick() {
        if (!paused) {
            // Measured from the anchor each time, so rounding never accumulates across ticks.
            time = base + (long) ((nanoTime.getAsLong() - anchor) * speed);
        }
        return time;
    }

    public long timeNanos() { return time; }

    /** Back to zero, keeping the pause state and speed. */
    public void reset() { seek(0L); }

    public void seek(long timeNanos) {
        time = timeNanos;
        restart();
    }

    public void setPaused(boolean paused) {
        tick();
        this.paused = paused;
        restart();
    }

    public boolean isPaused() { return paused; }

    public void setSpeed(double speed) {
        tick();
        this.speed = speed;
        restart();
    }

    public double speed() { return speed; }

    private void restart() {
        base = time;
        anchor = nanoTime.getAsLong();
    }
}
