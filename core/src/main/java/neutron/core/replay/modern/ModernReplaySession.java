/*
 * Plays a modern recording through the adapter's ReplayPlayback port. The Replay Mod stores each
 * frame a modern packet tap hands over with one kind byte in front: the login (from a remote server
 * or a singleplayer channel), a configuration frame, the registry data, the join and the other play
 * frames. pumpPacket strips the byte and hands the frame to the port: the login starts the
 * playback, holding the world's entity tick so that tickWorld ticks it at the recording's pace,
 * and the rest arrive in the phase they were recorded in. reset stops the playback, so a replay
 * from the start logs in again. The camera moves through the port, so the session has no entity
 * handles of its own; the players to spectate are the port's, by id.
 */
package neutron.core.replay.modern;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import neutron.core.replay.spi.ReplaySession;
import neutron.spi.port.ReplayCamera;
import neutron.spi.port.ReplayPlayback;

public final class ModernReplaySession implements ReplaySession {
    /** The join frame's kind is 0x01, the byte the recorder reads as the join. */
    public static final byte JOIN = 1, LOGIN_REMOTE = 2, LOGIN_LOCAL = 3, CONFIGURATION = 4, PLAY = 5,
            REGISTRY = 6;

    private final ReplayPlayback playback;
    private boolean started;
    /** The players the port listed last, by id. */
    private Map<UUID, String> names = Collections.emptyMap();

    public ModernReplaySession(ReplayPlayback playback) {
        this.playback = playback;
    }

    /** The frame with its kind in front. */
    public static byte[] frame(byte kind, byte[] bytes) {
        byte[] frame = new byte[bytes.length + 1];
        frame[0] = kind;
        System.arraycopy(bytes, 0, frame, 1, bytes.length);
        return frame;
    }

    /** Whether a tap's channel is the in-memory one of a singleplayer world. */
    public static boolean isLocal(Object channel) {
        for (Class<?> type = channel.getClass(); type != null; type = type.getSuperclass())
            if (type.getName().equals("io.netty.channel.local.LocalChannel")) return true;
        return false;
    }

    @Override
    public Object handle() {
        return playback;
    }

    @Override
    public void reset() throws Exception {
        close();
    }

    @Override
    public void tickWorld() {
        if (!started) return;
        try {
            playback.tickEntities();
        } catch (Exception failed) {
            throw new IllegalStateException("Replay world tick failed", failed);
        }
    }

    @Override
    public void pumpPacket(byte[] frame) throws Exception {
        byte[] bytes = Arrays.copyOfRange(frame, 1, frame.length);
        switch (frame[0]) {
            case LOGIN_REMOTE, LOGIN_LOCAL -> {
                playback.start(bytes, frame[0] == LOGIN_REMOTE);
                playback.hold(true);
                started = true;
            }
            case CONFIGURATION -> playback.frame(ReplayPlayback.Phase.CONFIGURATION, bytes);
            case REGISTRY -> playback.registry(bytes);
            case JOIN, PLAY -> playback.frame(ReplayPlayback.Phase.PLAY, bytes);
            default -> throw new IOException("Not a modern recording frame: kind " + frame[0]);
        }
    }

    /** The snapshot's pose places the camera, which keeps its field of view. */
    @Override
    public void applyPose(double x, double y, double z, float yaw, float pitch) {
        try {
            playback.apply(new ReplayCamera.Pose(x, y, z, yaw, pitch, playback.pose().fov));
        } catch (Exception failed) {
            throw new IllegalStateException("Replay camera unavailable", failed);
        }
    }

    @Override
    public void applyPlayerState(int recordedEntityId, double x, double y, double z, float yaw, float pitch,
                                 boolean sneaking, boolean swinging, byte[] held, byte[] helmet,
                                 byte[] chest, byte[] legs, byte[] boots) {
        throw new IllegalStateException("Modern recordings carry no player states");
    }

    @Override
    public Object world() {
        return null;
    }

    @Override
    public Object player() {
        return null;
    }

    /**
     * The port's players by id: each entity's own id object, so a player stays the same object
     * while its entity lives. Their names are kept for playerName.
     */
    @Override
    public List<Object> players() {
        if (!started) return Collections.emptyList();
        try {
            names = playback.players();
        } catch (Exception failed) {
            throw new IllegalStateException("Replay players unavailable", failed);
        }
        return new ArrayList<Object>(names.keySet());
    }

    @Override
    public String playerName(Object player) {
        return names.get(player);
    }

    @Override
    public Object entityById(int id) {
        return null;
    }

    @Override
    public void close() {
        started = false;
        try {
            playback.stop();
        } catch (Exception failed) {
            throw new IllegalStateException("Replay did not stop", failed);
        }
    }
}
