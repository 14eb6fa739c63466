/*
 * Starts a replay recording in a world the client has already joined: the world as it stands is
 * written as a snapshot first, and live frames held back meanwhile follow once it is finished.
 */
package neutron.spi.port;

public interface ReplayWorldSnapshot {
    /**
     * A tap over the joined world's channel when it is of an accepted kind, else null; the tap's
     * subscribe must be given a Sink.
     */
    ReplayPacketTap currentWorld(boolean singleplayer, boolean multiplayer);

    /** Receives the snapshot between begin and finish, then the live frames as a packet tap. */
    interface Sink extends ReplayPacketTap.Sink {
        void beginSnapshot(Object channel);

        void finishSnapshot(Object channel);

        /** The snapshot failed before it was finished; no live frame follows. */
        void abortSnapshot(Object channel, String reason);
    }
}
