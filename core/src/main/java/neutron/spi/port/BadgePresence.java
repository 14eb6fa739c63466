/*
 * Shows account badges beside player names in the tab list and above heads. The core answers,
 * through the Lookup, which badge, cosmetics and emote pose each player id has; epochs tell results
 * of an earlier world apart.
 */
package neutron.spi.port;

import java.util.Map;
import java.util.UUID;

public interface BadgePresence {
    void setLookup(Lookup lookup);

    void configure(boolean tab, boolean head, boolean hideNicks, boolean showOwn, String style,
            boolean broadcast);

    /** The local player's id, or null outside a world. */
    UUID localId();

    interface Lookup {
        /** Badge name ("user", "dev", "supporter"), or null for none. */
        String badge(long epoch, UUID id, boolean showOwn);

        /** Selected cosmetic per slot for the player. */
        Map<String, String> cosmetics(long epoch, UUID id);

        /** The emote pose the player plays now, or null. */
        LocalEmotes.Pose emotePose(long epoch, UUID id);
    }
}
