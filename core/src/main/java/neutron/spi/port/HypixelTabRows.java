/*
 * Appends a suffix to player rows of the tab list, chosen by the core per row.
 */
package neutron.spi.port;

import java.util.UUID;

public interface HypixelTabRows {
    /** Null removes the suffixes. */
    void decorate(Decoration decoration);

    interface Decoration {
        /** Text appended to the row's shown name, or null or "" for none. */
        String suffix(UUID id, String name, String shown, boolean visible);
    }
}
