/*
 * Plain text of chat messages that arrive from the network, reported as they are displayed.
 */
package neutron.spi.port;

import java.util.function.Consumer;

import neutron.spi.HookInstaller;

public interface IncomingChat {
    /** Whether the hooks the feed needs are installed. */
    boolean available(HookInstaller hooks);

    /** Null stops the feed. */
    void listen(Consumer<String> listener);
}
