/*
 * The Hypixel player API's reply rules shared by the lookups: parse takes the player object out of
 * a reply body, and backoffSeconds reads how long to wait before the next lookup from the status
 * and the rate-limit headers. A 429 waits Retry-After, else RateLimit-Reset, else 60 seconds; a
 * spent limit (RateLimit-Remaining 0) waits RateLimit-Reset, else 60 seconds; anything else waits
 * nothing. Headers that are absent or not whole seconds count as absent.
 */
package neutron.core.features.hypixelstats;

import java.util.Map;
import java.util.UUID;

import neutron.core.module.config.Json;

public final class HypixelStatsApi {
    /** The wait when the server asks for one but names no time. */
    private static final long DEFAULT_BACKOFF_SECONDS = 60;

    private HypixelStatsApi() {}

    /** One lookup's outcome: the player object or null, and the wait in nanoseconds. */
    public static final class Result {
        /** A lookup that got no reply: no data and no wait. */
        public static final Result MISSING = new Result(null, 0L);

        public final Map<String, Object> player;
        public final long backoffNanos;

        public Result(Map<String, Object> player, long backoffNanos) {
            this.player = player;
            this.backoffNanos = backoffNanos;
        }
    }

    /**
     * The "player" object of a successful reply, or null when the reply is not a success, has no
     * player, or the player's uuid is not the one asked for.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parse(String body, UUID id) throws Json.ParseException {
        Object reply = Json.parse(body);
        if (!(reply instanceof Map)) return null;
        Map<String, Object> object = (Map<String, Object>) reply;
        if (!Boolean.TRUE.equals(object.get("success")) || !(object.get("player") instanceof Map)) return null;
        Map<String, Object> player = (Map<String, Object>) object.get("player");
        Object uuid = player.get("uuid");
        // The API writes the uuid without dashes.
        if (uuid instanceof String && !id.toString().replace("-", "").equalsIgnoreCase((String) uuid)) return null;
        return player;
    }

    public static long backoffSeconds(int status, String remaining, String reset, String retryAfter) {
        long resetSeconds = seconds(reset);
        if (status == 429) {
            long retrySeconds = seconds(retryAfter);
            return retrySeconds > 0 ? retrySeconds : resetSeconds > 0 ? resetSeconds : DEFAULT_BACKOFF_SECONDS;
        }
        if (seconds(remaining) == 0) return resetSeconds > 0 ? resetSeconds : DEFAULT_BACKOFF_SECONDS;
        return 0;
    }

    /** Whole non-negative seconds, or -1 when absent or unreadable. */
    private static long seconds(String header) {
        if (header == null) return -1;
        try {
            long value = Long.parseLong(header.trim());
            return value < 0 ? -1 : value;
        } catch (NumberFormatException unreadable) {
            return -1;
        }
    }
}
