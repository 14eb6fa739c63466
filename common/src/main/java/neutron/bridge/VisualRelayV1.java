/*
 * Enforces either a particle budget or an admission callback, plus per-component color filters,
 * for one open session at a time. open fails while another session is active, and close releases
 * the slot. admit takes from the shared budget with compare-and-set, so concurrent callers never
 * take more than the remaining count.
 */
package neutron.bridge;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Particle admission budget and color filters for the single active session. */
public final class VisualRelayV1 {
    private static volatile VisualRelayV1 active;
    private final long token;
    /**
     * -1 means no limit, 0 rejects every particle, and a positive value is how many are still
     * allowed.
     */
    private final AtomicInteger remaining = new AtomicInteger(-1);
    private volatile float[] filters = new float[0];
    /**
     * Once admission sets it, budget counting is bypassed from then on; close does not reset it.
     */
    private volatile boolean callbackMode;
    private BooleanSupplier admission;
    private int limit = -1;

    private VisualRelayV1(long token) { this.token = token; }

    public static synchronized VisualRelayV1 open(long token) {
        if (active != null) throw new IllegalStateException("Visual relay already active");
        return active = new VisualRelayV1(token);
    }

    public void close() {
        synchronized (VisualRelayV1.class) { if (active == this) active = null; }
        synchronized (this) { admission = null; }
    }

    public synchronized void admission(BooleanSupplier check) {
        admission = check; callbackMode = true;
    }

    private synchronized boolean allow() {
        if (active != this || admission == null) return true;
        // No callback, a relay that is no longer active, or a callback that throws all admit the
        // particle.
        try { return admission.getAsBoolean(); } catch (RuntimeException | LinkageError ignored) { return true; }
    }

    public synchronized void budget(int value, boolean tick) {
        // The count refills on a tick or when the limit changes: with limit 5 and 2 left,
        // budget(5, false) keeps 2 and budget(5, true) resets to 5.
        if (value != limit || tick) remaining.set(value);
        limit = value;
    }

    public void filters(float[] values) { filters = values.clone(); }

    public static boolean admit(Object particle, long token) {
        VisualRelayV1 relay = active;
        if (relay == null || relay.token != token || particle == null) return true;
        if (relay.callbackMode) return relay.allow();
        while (true) {
            int current = relay.remaining.get();
            // A current of 0 rejects; a negative current means no budget, so the particle is
            // accepted.
            if (current <= 0) return current < 0;
            if (relay.remaining.compareAndSet(current, current - 1)) return true;
        }
    }

    public static float filter(float value, int component, long token) {
        VisualRelayV1 relay = active;
        if (relay == null || relay.token != token) return value;
        float[] values = relay.filters;
        if (component >= values.length || Float.isNaN(values[component])) return value;
        // Components 0 to 2 multiply the value and higher ones replace it, while NaN or a missing
        // entry keeps it; for example, filters {0.5} turn 0.8 on component 0 into 0.4.
        return component < 3 ? value * values[component] : values[component];
    }
}
