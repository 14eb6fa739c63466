/*
 * Reports the registry id of each item the local player uses.
 */
package neutron.spi.port;

import java.util.function.Consumer;

public interface ItemUseFeed {
    /** A token that changes whenever the level or player changes; null outside a world. */
    Object session();

    /** Null stops the feed. */
    void setUseListener(Consumer<String> listener);
}
