/*
 * Orders the presence requests of one account on one badge service across badge workers. A worker
 * that is replaced, for example when the module restarts, may still have to withdraw; forPlayer
 * gives every worker of that account the same publication, so a withdrawal never hides presence
 * that a newer worker made visible. Each request runs under this object's lock and names its
 * owner: visible makes the owner the visible one and cancels another owner's pending withdrawal,
 * hidden is skipped while another owner is visible, and retryWithdrawal repeats an owner's
 * withdrawal on a shared daemon thread until it reports no further delay or is superseded. Pacer
 * spaces out the republishing of changes.
 */
package neutron.core.portable.badges;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

public final class PresencePublication {
    /** One heartbeat call. */
    public interface Request {
        Object send() throws IOException;
    }

    private static final Map<String, PresencePublication> PLAYERS = new HashMap<String, PresencePublication>();
    private static ScheduledExecutorService retries;

    private Object visibleOwner;
    private Object retryOwner;
    private ScheduledFuture<?> retry;

    private PresencePublication() {}

    /** The publication shared by every worker of this service and account. */
    public static PresencePublication forPlayer(URI base, UUID account) {
        synchronized (PLAYERS) {
            String key = base + " " + account;
            PresencePublication publication = PLAYERS.get(key);
            if (publication == null) PLAYERS.put(key, publication = new PresencePublication());
            return publication;
        }
    }

    public synchronized void visible(Object owner, Request request) throws IOException {
        if (retry != null && retryOwner != owner) cancelRetry();
        request.send();
        visibleOwner = owner;
    }

    public synchronized void hidden(Object owner, Request request) throws IOException {
        if (visibleOwner != null && visibleOwner != owner) return;
        request.send();
        visibleOwner = null;
    }

    /**
     * Runs attempt after delayMillis, and again after each positive delay it returns. Nothing is
     * scheduled while another owner is visible, and a later call replaces the pending one.
     */
    public synchronized void retryWithdrawal(final Object owner, long delayMillis, final LongSupplier attempt) {
        if (visibleOwner != null && visibleOwner != owner) return;
        cancelRetry();
        retryOwner = owner;
        retry = scheduler().schedule(() -> {
            synchronized (PresencePublication.this) {
                if (retryOwner != owner || visibleOwner != null && visibleOwner != owner) return;
                retry = null;
                retryOwner = null;
                long next = attempt.getAsLong();
                if (next > 0) retryWithdrawal(owner, next, attempt);
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    private void cancelRetry() {
        if (retry != null) retry.cancel(false);
        retry = null;
        retryOwner = null;
    }

    private static synchronized ScheduledExecutorService scheduler() {
        if (retries == null) retries = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "Neutron badge withdrawal");
            thread.setDaemon(true);
            return thread;
        });
        return retries;
    }

    /**
     * Spaces out republishing changed equipment or emotes: a change may follow a publication after
     * one second, but once four went out within 30 seconds the next waits until the oldest of them
     * is 30 seconds old. Times are the caller's milliseconds.
     */
    public static final class Pacer {
        static final long GAP_MILLIS = 1000, WINDOW_MILLIS = 30000;
        static final int BURST = 4;
        private final long[] recent = new long[BURST];
        private int next, count;

        /** Records a publication at now and returns when the next change may go out. */
        public long published(long now) {
            recent[next] = now;
            next = (next + 1) % BURST;
            count = Math.min(BURST, count + 1);
            // After the increment, next indexes the oldest of the last BURST publications.
            return count < BURST ? now + GAP_MILLIS : Math.max(now + GAP_MILLIS, recent[next] + WINDOW_MILLIS);
        }
    }
}
