/*
 * Asks the badge service which of the recently seen players changed their presence, so their
 * lookups are renewed at once instead of when they go stale. Only services whose lookup answer
 * announces presenceWatch are asked. maintain, called on each pass of the badge worker, starts at
 * most one watch request at a time on the watch's own thread, no sooner than the interval after
 * the last one and never inside a service cooldown. The request is {"uuids", "since"} to v1/watch;
 * the answer's "changed" ids are refreshed in the lookup and its "cursor" is sent as the next
 * "since". The cooldown is shared with the worker through serviceReady and defer.
 */
package neutron.core.portable.badges;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

public final class PresenceWatch {
    /** Players seen within this window are watched, at most MAX_WATCHED, the latest seen kept. */
    static final long SEEN_NANOS = TimeUnit.MINUTES.toNanos(1);
    static final int MAX_WATCHED = 256;
    /** Gap after an answer; the answer's "intervalSeconds" may ask for a longer one. */
    static final long INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(5);
    static final long MAX_INTERVAL_NANOS = TimeUnit.MINUTES.toNanos(5);

    private final URI target;
    private final BadgeService.Client client;
    private final BadgeLookup lookup;
    private final LongSupplier nanoTime;
    /** Id to the time it was last seen, oldest first. */
    private final LinkedHashMap<UUID, Long> seen = new LinkedHashMap<UUID, Long>();
    private ExecutorService thread;
    private boolean capable, running, closed;
    private String cursor;
    private long nextPoll;
    /** Clock reading before which the service wants no request, from any caller. */
    private long ready;
    /** Failure backoff in nanoseconds: 2 s doubling up to a minute, reset by an answer. */
    private long retry = TimeUnit.SECONDS.toNanos(2);

    /** A null base, from an unusable service URL, leaves the watch idle. */
    public PresenceWatch(URI base, BadgeService.Client client, BadgeLookup lookup, LongSupplier nanoTime) {
        this.target = base == null ? null : base.resolve("v1/watch");
        this.client = client;
        this.lookup = lookup;
        this.nanoTime = nanoTime;
        nextPoll = ready = nanoTime.getAsLong();
    }

    public synchronized void seen(UUID id) {
        if (closed || id == null) return;
        // Removing first moves the id to the newest end.
        seen.remove(id);
        seen.put(id, nanoTime.getAsLong());
        if (seen.size() > MAX_WATCHED) {
            Iterator<UUID> oldest = seen.keySet().iterator();
            oldest.next();
            oldest.remove();
        }
    }

    /** Whether the service announced presence watching in its latest lookup answer. */
    public synchronized void capability(boolean supported) {
        if (capable != supported) cursor = null;
        capable = supported;
    }

    public synchronized void maintain() {
        long now = nanoTime.getAsLong();
        if (closed || !capable || running || target == null || now - nextPoll < 0 || now - ready < 0) return;
        List<UUID> ids = new ArrayList<UUID>();
        for (Iterator<Map.Entry<UUID, Long>> entries = seen.entrySet().iterator(); entries.hasNext(); ) {
            Map.Entry<UUID, Long> entry = entries.next();
            if (now - entry.getValue() > SEEN_NANOS) entries.remove();
            else ids.add(entry.getKey());
        }
        if (ids.isEmpty()) return;
        final Map<String, Object> body = new HashMap<String, Object>();
        body.put("uuids", ids);
        if (cursor != null) body.put("since", cursor);
        if (thread == null) thread = Executors.newSingleThreadExecutor(task -> {
            Thread watch = new Thread(task, "Neutron badge watch");
            watch.setDaemon(true);
            return watch;
        });
        running = true;
        thread.execute(() -> poll(body));
    }

    private void poll(Map<String, Object> body) {
        List<UUID> changed = new ArrayList<UUID>();
        try {
            Map<?, ?> answer = BadgeService.post(client, target, body, null);
            Object ids = answer.get("changed");
            if (ids instanceof List) for (Object id : (List<?>) ids) {
                if (id instanceof String) changed.add(UUID.fromString((String) id));
            }
            synchronized (this) {
                Object next = answer.get("cursor");
                cursor = next instanceof String ? (String) next : null;
                retry = TimeUnit.SECONDS.toNanos(2);
                nextPoll = nanoTime.getAsLong() + interval(answer.get("intervalSeconds"));
            }
        } catch (IOException | RuntimeException failure) {
            changed.clear();
            if (failure instanceof BadgeService.Failure) defer(((BadgeService.Failure) failure).cooldownSeconds);
            synchronized (this) {
                cursor = null;
                nextPoll = nanoTime.getAsLong() + retry;
                retry = Math.min(TimeUnit.MINUTES.toNanos(1), retry * 2);
            }
        } finally {
            synchronized (this) {
                running = false;
            }
        }
        for (UUID id : changed) lookup.refresh(id);
    }

    private static long interval(Object seconds) {
        if (!(seconds instanceof Number) || !(((Number) seconds).doubleValue() > 0)) return INTERVAL_NANOS;
        long nanos = (long) (((Number) seconds).doubleValue() * 1e9);
        return Math.max(INTERVAL_NANOS, Math.min(MAX_INTERVAL_NANOS, nanos));
    }

    /** Keeps the later of the current cooldown and one of the given length from now. */
    public synchronized void defer(long seconds) {
        long until = nanoTime.getAsLong() + TimeUnit.SECONDS.toNanos(seconds);
        if (until - ready > 0) ready = until;
    }

    /** The cooldown's end in milliseconds after origin, a nanoTime reading. */
    public synchronized long serviceReady(long origin) {
        return TimeUnit.NANOSECONDS.toMillis(ready - origin);
    }

    /** Stops watching, ends the watch thread and closes the client. */
    public void close() {
        ExecutorService stopping;
        synchronized (this) {
            if (closed) return;
            closed = true;
            seen.clear();
            stopping = thread;
        }
        if (stopping != null) stopping.shutdownNow();
        try {
            client.close();
        } catch (IOException ignored) {
        }
    }
}
