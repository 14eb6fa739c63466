/*
 * Keeps named float values that glide towards targets frame by frame, using a frame time measured
 * by update(), so update() must run once per frame before approach() for the smoothing to use the
 * latest step. Values live in one map shared by approach, set, has and get, and are never removed.
 * The static easing curves turn a 0..1 progress into a shaped value, and Timed applies a curve to
 * the wall-clock time since it was built, independent of update().
 */
package neutron.core.ui.anim;

import java.util.HashMap;
import java.util.Map;

import neutron.core.portable.menu.ModuleGrid;

/**
 * Per-frame animation bookkeeping: approaches target values with exponential smoothing and
 * provides a few easing curves. Values are keyed by an id string and persist across frames
 * until {@link #set}/{@link #approach} replaces them.
 */
public final class AnimState implements ModuleGrid.Motion {
    private final Map<String, Float> values = new HashMap<>();
    /**
     * Set at construction, so the first update() measures the time since this object was created.
     */
    private long lastNanos = System.nanoTime();
    private float dt = 1f / 60f;

    /** Call once at the start of each frame to advance {@link #dt()}. */
    public void update() {
        long now = System.nanoTime();
        // Nanoseconds to seconds; a 16.7 ms frame gives about 0.0167.
        dt = (now - lastNanos) / 1_000_000_000f;
        lastNanos = now;
        if (dt <= 0) dt = 1f / 60f; // guard against weird clocks
        // A 2 s stall is treated as 0.1 s, so approach() never jumps more than one 0.1 s step
        // would allow.
        if (dt > 0.1f) dt = 0.1f; // cap long frames
    }

    public float dt() {
        return dt;
    }

    /** Smoothly move the value stored under {@code key} towards {@code target}; seeds at target. */
    public float approach(String key, float target, float speed) {
        // An unknown key starts at the target itself, so the first call never animates.
        Float current = values.get(key);
        if (current == null) {
            current = target;
        } else {
            // Exponential smoothing that does not depend on frame rate: with speed 10 and dt 1/60,
            // exp(-0.1667) is about 0.846, so factor is about 0.154 and a value at 0 heading to 1
            // becomes 0.154.
            float factor = 1f - (float) Math.exp(-speed * dt);
            current += (target - current) * factor;
            // Snaps the last tiny gap so the stored value reaches the target exactly instead of
            // creeping towards it forever.
            if (Math.abs(target - current) < 0.001f) current = target;
        }
        values.put(key, current);
        return current;
    }

    /** Set the value stored under {@code key} directly (no smoothing). */
    public void set(String key, float value) {
        values.put(key, value);
    }

    public boolean has(String key) {
        return values.containsKey(key);
    }

    /** Current value for {@code key}, or the fallback when it is unknown. */
    public float get(String key, float fallback) {
        Float value = values.get(key);
        return value == null ? fallback : value;
    }

    /** Easing curve: maps a 0..1 progress value to a 0..1 eased value. */
    public interface Ease {
        float apply(float t);
    }

    public static float clamp01(float t) {
        return t < 0 ? 0 : t > 1 ? 1 : t;
    }

    public static final Ease OUT_CUBIC = t -> {
        t = clamp01(t);
        float u = 1 - t;
        // For t = 0.5, u = 0.5 and the result is 1 - 0.125 = 0.875.
        return 1 - u * u * u;
    };
    public static final Ease IN_OUT_CUBIC = t -> {
        t = clamp01(t);
        float u = -2 * t + 2;
        // Both branches give 0.5 at t = 0.5 (u = 1 there), so the curve is continuous.
        return t < 0.5f ? 4 * t * t * t : 1 - u * u * u / 2f;
    };
    public static final Ease OUT_BACK = t -> {
        t = clamp01(t);
        float c = 1.70158f;
        float u = t - 1;
        // Overshoots before settling: t = 0.8 gives u = -0.2 and about 1 - 0.0216 + 0.068 = 1.046,
        // while t = 1 gives exactly 1.
        return 1 + (c + 1) * u * u * u + c * u * u;
    };

    /** A one-shot timed animation (duration + easing). */
    public static final class Timed {
        /**
         * Fixed at construction, so timing starts when the Timed is created and cannot be
         * restarted.
         */
        private final long startNanos = System.nanoTime();
        private final long durationNanos;
        private final Ease ease;

        public Timed(long durationMillis, Ease ease) {
            this.durationNanos = durationMillis * 1_000_000L;
            this.ease = ease;
        }

        public float value() {
            // A zero or negative duration yields the end value straight away.
            if (durationNanos <= 0) return ease.apply(1);
            float t = (float) (System.nanoTime() - startNanos) / durationNanos;
            return ease.apply(clamp01(t));
        }

        public boolean done() {
            // Uses raw elapsed time, so with a duration of 0 this is true immediately.
            return System.nanoTime() - startNanos >= durationNanos;
        }
    }
}
