/*
 * What the rewind feature needs from a modern client: its current world, its server connection and
 * game directory, and the clientbound play frames of one observed connection. The adapter hands it
 * out as a feature only while its packet hooks are installed.
 */
package neutron.core.replay.rewind;

import java.nio.file.Path;
import java.util.function.Consumer;

import neutron.spi.port.ReplayPacketTap;

public interface RewindAccess {
    /** The client's world, or null outside one. */
    Object world();

    /** The client's server connection, or null when not connected. */
    Object connection();

    Path gameDirectory();

    /**
     * Sends each clientbound play frame of the connection to the sink, replacing any earlier
     * observer; a null sink stops observing. The frame bytes are only valid during the call.
     */
    void observe(Object connection, Consumer<ReplayPacketTap.FrameBytes> sink);
}
