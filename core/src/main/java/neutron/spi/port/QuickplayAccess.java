/*
 * Sends quickplay commands into the multiplayer world being played.
 */
package neutron.spi.port;

import java.nio.file.Path;

public interface QuickplayAccess {
    /**
     * A token for the world while the player is in multiplayer with no screen open, else null.
     * It stays the same while world and connection do.
     */
    Object activeWorld();

    Path gameDirectory();

    /** Sent only while the token of the last activeWorld call is still current. */
    void sendCommand(String command);
}
