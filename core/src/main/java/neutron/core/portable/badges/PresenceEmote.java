/*
 * One emote play as badge presence carries it: a random id naming this play, and the playback. The
 * local player's play goes out through wire as {"id", "emote", "elapsedMillis"}; a remote player's
 * comes back through read in the same shape, as a playback that started elapsedMillis before the
 * lookup was sent.
 */
package neutron.core.portable.badges;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import neutron.core.portable.emotes.Emote;
import neutron.core.portable.emotes.EmotePlayback;

public final class PresenceEmote {
    /** The longest elapsed time a remote play may report. */
    static final long MAX_ELAPSED_MILLIS = TimeUnit.MINUTES.toMillis(10);

    final UUID id;
    final EmotePlayback playback;

    public PresenceEmote(UUID id, EmotePlayback playback) {
        this.id = id;
        this.playback = playback;
    }

    /** The heartbeat's emote object, or null once the playback has ended. */
    public Map<String, Object> wire(long nowNanos) {
        if (!playback.active(nowNanos)) return null;
        Map<String, Object> wire = new HashMap<String, Object>();
        wire.put("id", id.toString());
        wire.put("emote", playback.emote.name());
        wire.put("elapsedMillis", TimeUnit.NANOSECONDS.toMillis(nowNanos - playback.startNanos));
        return wire;
    }

    /**
     * Reads a lookup answer's emote object, or null when it is absent, malformed or names an
     * unknown emote. A play with the same id as known is returned as known, so its start does not
     * move with each lookup.
     */
    static PresenceEmote read(Object value, long sentNanos, PresenceEmote known) {
        if (!(value instanceof Map)) return null;
        Map<?, ?> wire = (Map<?, ?>) value;
        Object id = wire.get("id"), emote = wire.get("emote"), elapsed = wire.get("elapsedMillis");
        if (!(id instanceof String) || !(emote instanceof String) || !(elapsed instanceof Number)) return null;
        double millis = ((Number) elapsed).doubleValue();
        if (!(millis >= 0 && millis <= MAX_ELAPSED_MILLIS)) return null;
        try {
            UUID play = UUID.fromString((String) id);
            if (known != null && known.id.equals(play)) return known;
            return new PresenceEmote(play, new EmotePlayback(Emote.valueOf((String) emote),
                    sentNanos - TimeUnit.MILLISECONDS.toNanos((long) millis)));
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }
}
