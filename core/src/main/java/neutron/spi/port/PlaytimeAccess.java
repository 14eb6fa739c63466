/*
 * The current server session and where the game keeps its files, for counting play time per
 * server.
 */
package neutron.spi.port;

import java.nio.file.Path;

public interface PlaytimeAccess {
    /** The network connection, or null outside a session. */
    Object connection();

    /** host:port of the server, or null. */
    String peerAddress();

    Path gameDirectory();
}
