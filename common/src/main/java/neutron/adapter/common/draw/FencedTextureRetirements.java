/*
 * Defers texture releases until a fence passes the submissions that may still use them. retire
 * queues an id once, and afterSubmission hands the queued batch to the fence callback for later
 * release. close flushes the rest: failures on the current thread are retried at once, and
 * everything else goes behind one last fence through schedule. All state, including release
 * callbacks, is guarded by this object's monitor.
 */
package neutron.adapter.common.draw;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;

/** Releases retired textures after a fence placed behind each submission batch. */
public final class FencedTextureRetirements {
    private static final System.Logger LOG = System.getLogger(
        FencedTextureRetirements.class.getName()
    );

    /** Release state of one retired texture id. */
    private static final class Retirement {
        /**
         * failedOn holds the thread of the last failed release; close retries directly only items
         * that failed on its own thread.
         */
        final Object id;
        Thread failedOn;
        boolean done;
        boolean warned;

        Retirement(Object id) { this.id = id; }
    }

    private final Consumer<Object> release;
    private final Consumer<Runnable> fence;
    private final Consumer<Runnable> schedule;
    /**
     * Every retired id not yet released, in retirement order, keyed by id so a repeated retire is
     * ignored.
     */
    private final LinkedHashMap<Object, Retirement> outstanding =
        new LinkedHashMap<>();
    /**
     * Retired items not yet handed to a fence.
     */
    private final List<Retirement> pending = new ArrayList<>();
    private boolean closed;

    public FencedTextureRetirements(
        Consumer<Object> release, Consumer<Runnable> fence,
        Consumer<Runnable> schedule
    ) {
        this.release = release;
        this.fence = fence;
        this.schedule = schedule;
    }

    public synchronized void retire(Object id) {
        if (!outstanding.containsKey(id)) {
            Retirement item = new Retirement(id);
            outstanding.put(id, item);
            pending.add(item);
        }
        // After close, each new retirement runs close again so it is still flushed.
        if (closed) close();
    }

    public synchronized void afterSubmission() {
        if (pending.isEmpty()) return;
        // The fence callback releases this copy; pending is cleared only after fence.accept
        // returns, so if that throws the items stay queued.
        List<Retirement> batch = List.copyOf(pending);
        fence.accept(() -> releaseBatch(batch, false));
        pending.clear();
    }

    /**
     * Items already done are skipped, so an item in both a fenced batch and the final batch is
     * released once. A failure marks the item done only on the last attempt, and each item logs
     * one warning. Until then a failed item stays in outstanding but is no longer pending, so only
     * close retries it.
     */
    private synchronized void releaseBatch(List<Retirement> batch, boolean lastAttempt) {
        for (Retirement item : batch) {
            if (item.done) continue;
            try {
                release.accept(item.id);
                item.done = true;
            } catch (RuntimeException | Error failure) {
                item.failedOn = Thread.currentThread();
                item.done = lastAttempt;
                if (!item.warned) {
                    item.warned = true;
                    LOG.log(System.Logger.Level.WARNING,
                        "Failed to release GUI texture " + item.id, failure);
                }
            }
            // Removes the entry only if it still maps to this item, so a stale batch cannot drop a
            // newer retirement of the same id.
            if (item.done) outstanding.remove(item.id, item);
        }
    }

    public synchronized void close() {
        closed = true;
        if (outstanding.isEmpty()) return;
        ArrayList<Retirement> direct = new ArrayList<>();
        ArrayList<Retirement> deferred = new ArrayList<>();
        /* Releases that already failed on this thread are retried now; the rest
         * are left to a final fence scheduled below. */
        for (Retirement item : outstanding.values()) {
            if (item.failedOn == Thread.currentThread()) direct.add(item);
            else deferred.add(item);
        }
        releaseBatch(direct, true);
        // Clearing does not cancel batches already handed to a fence; they keep their items and
        // skip any marked done.
        outstanding.clear();
        pending.clear();
        if (!deferred.isEmpty()) {
            List<Retirement> unwarned = deferred.stream()
                .filter(item -> !item.warned).toList();
            if (!unwarned.isEmpty()) {
                LOG.log(System.Logger.Level.WARNING,
                    "GUI textures left to the final fence or game shutdown: "
                    + unwarned.stream().map(i -> i.id).toList());
                unwarned.forEach(i -> i.warned = true);
            }
            try {
                schedule.accept(() -> {
                    try { fence.accept(() -> releaseBatch(deferred, true)); }
                    catch (RuntimeException | Error failure) {
                        LOG.log(System.Logger.Level.WARNING,
                            "Could not enqueue final GUI texture fence", failure);
                    }
                });
            } catch (RuntimeException | Error failure) {
                LOG.log(System.Logger.Level.WARNING,
                    "Could not schedule final GUI texture fence", failure);
            }
        }
    }
}
