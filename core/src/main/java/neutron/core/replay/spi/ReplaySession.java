/*
 * Contract for a replay playback session: it feeds recorded packets and player states into a game
 * world and exposes that world's entities. Its default methods make recording metadata, world
 * ticking and initial-pose reporting optional.
 */
package neutron.core.replay.spi;

import java.util.List;

import neutron.core.replay.format.ReplayMeta;

public interface ReplaySession {
    Object handle();

    void reset() throws Exception;

    default void configureRecording(ReplayMeta meta) {}

    default void tickWorld() {}

    void pumpPacket(byte[] packet) throws Exception;

    void applyPose(double x, double y, double z, float yaw, float pitch);

    void applyPlayerState(int recordedEntityId, double x, double y, double z,
                          float yaw, float pitch, boolean sneaking, boolean swinging,
                          byte[] held, byte[] helmet,
                          byte[] chest, byte[] legs, byte[] boots);

    /**
     * By default a session reports no initial pose.
     */
    default boolean hasInitialPose() { return false; }

    Object world();

    Object player();

    List<Object> players();

    /** A listed player's name where the session names its players itself; null leaves it to the game bridge. */
    default String playerName(Object player) { return null; }

    Object entityById(int id);

    void close();
}
