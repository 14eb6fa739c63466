/*
 * Appends a tier suffix beside player names in the tab list and above heads; the decoration
 * supplies the suffix per player id. fetch reads a tier profile document.
 */
package neutron.spi.port;

import java.net.URI;
import java.util.UUID;

public interface TierDisplayAccess {
    /** A null decoration removes the suffixes. */
    void decorate(Decoration decoration);

    String fetch(URI profile);

    interface Decoration {
        /** The suffix text for this player, or null or empty for none. */
        String suffix(UUID id, boolean tab, boolean compact);
    }
}
