/*
 * Hides system chat messages the predicate matches, such as server announcements.
 */
package neutron.spi.port;

import java.util.function.Predicate;

public interface HypixelAnnouncements {
    /** Null hides nothing. */
    void filter(Predicate<String> predicate);
}
