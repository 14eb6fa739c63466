/*
 * The WorldEdit CUI messages a version adapter receives from the server, handed to the core's
 * selection view. drain delivers the queued messages in arrival order; the message "s" marks a
 * world or connection change, after which the core drops the selection it drew so far. reset
 * forgets the connection state and the queue.
 */
package neutron.core.portable.features.worldedit;

import java.util.function.Consumer;

import neutron.spi.HookInstaller;

/** WorldEdit CUI messages from the server, as plain strings. */
public interface CuiFeed {
    /** True when the hooks this feed needs are active on the installer. */
    boolean available(HookInstaller installer);

    /** Hands every queued message to events, oldest first, and empties the queue. */
    void drain(Consumer<String> events);

    /** Drops the queue and the per-connection state. */
    void reset();
}
