/*
 * Tab rows decorated with Hypixel player stats, and the player API lookup that feeds them.
 */
package neutron.spi.port;

import java.util.Map;
import java.util.UUID;

public interface HypixelTabStats extends HypixelTabRows {
    /** Looks the player up with the caller's API key; blocks the calling thread. */
    Response fetch(UUID id, String apiKey);

    /** The reply's object (success, player), or null, and how many seconds to wait before the next lookup. */
    record Response(Map<String, Object> reply, long backoffSeconds) {
    }
}
