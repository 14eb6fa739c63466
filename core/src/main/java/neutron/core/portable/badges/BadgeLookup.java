/*
 * Caches other players' badges, cosmetics and emote plays as the badge service reports them, and
 * queues the ids that need asking. request and rendered queue an id that is unknown or stale;
 * nextBatch hands the worker up to BATCH queued ids, which stay pending until completeWire files
 * the answer or retry queues them again. A found player stays fresh for five minutes and one
 * without a badge for two; while a player is rendered and emotes are asked for, its answer is
 * renewed every five seconds. Every method locks this object, since the render thread reads while
 * the worker thread writes.
 */
package neutron.core.portable.badges;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import neutron.core.portable.emotes.EmotePlayback;

public final class BadgeLookup {
    /** Ids per lookup request. */
    static final int BATCH = 64;
    /** Players kept; the least recently used one is dropped first. */
    static final int MAX_ENTRIES = 2048;
    static final long FOUND_NANOS = TimeUnit.MINUTES.toNanos(5);
    static final long MISSING_NANOS = TimeUnit.MINUTES.toNanos(2);
    static final long EMOTE_NANOS = TimeUnit.SECONDS.toNanos(5);

    /** One answer: badge null for a player the service does not know. */
    private static final class Entry {
        final String badge;
        final Map<String, String> cosmetics;
        final PresenceEmote emote;
        /** Whether the answer was asked with emotes; without them emote is always null. */
        final boolean emotes;
        long fetched;

        Entry(String badge, Map<String, String> cosmetics, PresenceEmote emote, boolean emotes, long fetched) {
            this.badge = badge;
            this.cosmetics = cosmetics;
            this.emote = emote;
            this.emotes = emotes;
            this.fetched = fetched;
        }
    }

    private final LongSupplier nanoTime;
    private final Map<UUID, Entry> entries = new LinkedHashMap<UUID, Entry>(16, 0.75f, true) {
        private static final long serialVersionUID = 1L;

        @Override protected boolean removeEldestEntry(Map.Entry<UUID, Entry> eldest) {
            return size() > MAX_ENTRIES;
        }
    };
    private final Set<UUID> queue = new LinkedHashSet<UUID>();
    private final Set<UUID> pending = new HashSet<UUID>();

    public BadgeLookup(LongSupplier nanoTime) {
        this.nanoTime = nanoTime;
    }

    /** Queues the id when it has no answer or its answer is stale. */
    public synchronized void request(UUID id) {
        if (id == null) return;
        Entry entry = entries.get(id);
        long age = entry == null ? 0 : nanoTime.getAsLong() - entry.fetched;
        if (entry == null || age > (entry.badge == null ? MISSING_NANOS : FOUND_NANOS)) enqueue(id);
    }

    /**
     * The emote the player plays now, or null. With emotes, an answer without emotes or older than
     * five seconds is queued again.
     */
    public synchronized EmotePlayback rendered(UUID id, boolean emotes) {
        Entry entry = entries.get(id);
        if (emotes && (entry == null || !entry.emotes || nanoTime.getAsLong() - entry.fetched > EMOTE_NANOS))
            enqueue(id);
        if (!emotes || entry == null || entry.emote == null) return null;
        EmotePlayback playback = entry.emote.playback;
        return playback.active(nanoTime.getAsLong()) ? playback : null;
    }

    public synchronized String badge(UUID id) {
        Entry entry = entries.get(id);
        return entry == null ? null : entry.badge;
    }

    public synchronized Map<String, String> cosmetics(UUID id) {
        Entry entry = entries.get(id);
        return entry == null ? Collections.<String, String>emptyMap() : entry.cosmetics;
    }

    /** Forgets an answer that found no badge, so the next request asks again. */
    public synchronized void invalidateMiss(UUID id) {
        Entry entry = entries.get(id);
        if (entry != null && entry.badge == null) entries.remove(id);
    }

    /** Marks a known answer stale and queues the id; the presence watch calls it for changes. */
    synchronized void refresh(UUID id) {
        Entry entry = entries.get(id);
        if (entry == null) return;
        entry.fetched = nanoTime.getAsLong() - FOUND_NANOS - 1;
        enqueue(id);
    }

    /** Up to BATCH queued ids, oldest first, which become pending; empty when none is queued. */
    public synchronized List<UUID> nextBatch() {
        List<UUID> batch = new ArrayList<UUID>();
        for (Iterator<UUID> ids = queue.iterator(); ids.hasNext() && batch.size() < BATCH; ) {
            UUID id = ids.next();
            ids.remove();
            pending.add(id);
            batch.add(id);
        }
        return batch;
    }

    /**
     * Files the answer to a batch: {"players": {uuid: {"badge", "cosmetics", "emote"}}}. A batch id
     * the answer leaves out has no badge. sentNanos dates the emote plays.
     */
    public synchronized void completeWire(List<UUID> ids, Map<?, ?> response, boolean emotes, long sentNanos)
            throws IOException {
        Object players = response.get("players");
        if (!(players instanceof Map)) throw new IOException("Malformed badge lookup");
        long now = nanoTime.getAsLong();
        for (UUID id : ids) {
            pending.remove(id);
            Object answer = ((Map<?, ?>) players).get(id.toString());
            Map<?, ?> player = answer instanceof Map ? (Map<?, ?>) answer : Collections.emptyMap();
            Object badge = player.get("badge");
            Entry known = entries.get(id);
            PresenceEmote emote = emotes ? PresenceEmote.read(player.get("emote"), sentNanos,
                    known == null ? null : known.emote) : null;
            entries.put(id, new Entry(badge instanceof String && !((String) badge).isEmpty() ? (String) badge : null,
                    BadgeEquipment.fromWire(player.get("cosmetics")), emote, emotes, now));
        }
    }

    /** Returns a failed batch to the queue. */
    public synchronized void retry(List<UUID> ids) {
        for (UUID id : ids) {
            pending.remove(id);
            queue.add(id);
        }
    }

    public synchronized void clear() {
        entries.clear();
        queue.clear();
        pending.clear();
    }

    private void enqueue(UUID id) {
        if (!pending.contains(id)) queue.add(id);
    }
}
