/*
 * Plays a recorded packet stream back into the client. Recorded frames belong to a protocol phase
 * and must arrive in the order the phases allow. While playing, the camera and the fixed-size
 * frame capture work on the replay world.
 */
package neutron.spi.port;

public interface ReplayPlayback extends ReplayCamera, ReplayFrameCapture {
    enum Phase { CONFIGURATION, PLAY }

    /**
     * Connects the client to a recording from its login success frame; remote when it was
     * recorded from a server rather than a singleplayer world.
     */
    void start(byte[] loginSuccess, boolean remote) throws Exception;

    /** Plays one recorded frame; phase is the one it was recorded in. */
    void frame(Phase phase, byte[] bytes) throws Exception;

    /** Registry data recorded with its full entries for the current configuration. */
    void registry(byte[] bytes) throws Exception;

    /** While held the game skips ticking the replay world's entities; tickEntities ticks them. */
    void hold(boolean held);

    void tickEntities() throws Exception;

    /** Gives the camera and the HUD back and closes the recorded connection. */
    void stop() throws Exception;
}
