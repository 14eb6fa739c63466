/*
 * Filters the lines the chat box displays.
 */
package neutron.spi.port;

import java.util.function.Predicate;

public interface DisplayChatFilter {
    /** Messages whose plain text the predicate matches are not displayed; null displays all. */
    void filter(Predicate<String> hidden);
}
