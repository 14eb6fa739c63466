/*
 * Recent system chat messages of the current world, newest first, and commands sent over the
 * client's connection.
 */
package neutron.spi.port;

import java.util.List;

public interface HypixelMessages {
    /** Newest first; empty after a world change. */
    List<Message> recent();

    /** The client's packet listener, or null when not connected. */
    Object connection();

    /** Dropped when not connected. */
    void sendCommand(String command);

    /** One system chat message as plain text. */
    record Message(String text) {
    }
}
