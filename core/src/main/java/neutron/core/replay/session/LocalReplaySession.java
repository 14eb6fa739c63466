/*
 * Runs a replay inside the game through GameBridge by saving the live game state, swapping in a
 * fresh replay session, and restoring the saved state on close. Recorded packets are filtered and
 * dispatched into that session. The session's own player serves as an invisible no-clip camera,
 * and the recorded player is a separate avatar entity that pose and equipment calls move. The
 * camera is placed once per camera entity, either from a position frame or from the first avatar
 * pose. The recorder's identity from configureRecording is kept and reapplied whenever the session
 * is re-entered. The object is unusable once closed.
 */
package neutron.core.replay.session;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import neutron.core.replay.format.ReplayMeta;
import neutron.core.replay.spi.GameBridge;
import neutron.core.replay.spi.ReplaySession;

public final class LocalReplaySession implements ReplaySession {
    private final GameBridge bridge;
    private Object saved;
    private Object session;
    private Object avatar;
    private Integer recordedId;
    private UUID recorderUuid;
    private String recorderName;
    /**
     * The camera entity whose pose has already been seeded; null means the next position frame or
     * avatar pose may place it.
     */
    private Object seededCamera;

    @Override
    public void configureRecording(ReplayMeta meta) {
        String uuid = (String) meta.properties.get("playerUuid");
        String name = (String) meta.properties.get("playerName");
        // Missing or malformed identity leaves recording unconfigured rather than failing.
        if (uuid == null || name == null || name.isEmpty()) return;
        try {
            recorderUuid = UUID.fromString(uuid);
        } catch (IllegalArgumentException malformed) {
            return;
        }
        recorderName = name;
        bridge.setRecordedProfile(session, recorderUuid, recorderName);
    }

    @Override
    public boolean hasInitialPose() {
        return seededCamera != null;
    }

    public LocalReplaySession(GameBridge bridge) throws Exception {
        this.bridge = Objects.requireNonNull(bridge, "bridge");
        enter();
    }

    /**
     * Refuses to start while a world or player is live, because the saved state must be the
     * out-of-world game.
     */
    private void enter() throws Exception {
        if (bridge.isInWorld() || bridge.world() != null || bridge.player() != null)
            throw new IllegalStateException("Disconnect before opening a replay");

        Object state = bridge.saveGameState();
        Object next = Objects.requireNonNull(bridge.createReplaySession(0), "Missing replay session");
        // If entering fails, the half-entered session is exited again and any cleanup error is
        // attached to the original, which is rethrown.
        try {
            bridge.enterReplaySession(state, next);
            // On reset the recorder identity from an earlier configureRecording is applied to the
            // new session.
            if (recorderUuid != null)
                bridge.setRecordedProfile(next, recorderUuid, recorderName);
            configureCamera(next);
        } catch (RuntimeException | Error failure) {
            try {
                bridge.exitReplaySession(state, next);
            } catch (RuntimeException | Error cleanup) {
                failure.addSuppressed(cleanup);
            }
            throw failure;
        }
        // Fields are assigned only after entry succeeds, so a failure leaves the object closed.
        saved = state;
        session = next;
    }

    private void configureCamera(Object handle) {
        Object camera = bridge.sessionPlayer(handle);
        if (camera != null) {
            bridge.setNoClip(camera, true);
            bridge.setInvisible(camera, true);
        }
    }

    @Override
    public void reset() throws Exception {
        // A failing enter after close leaves the session closed, and later calls then throw.
        requireOpen();
        close();
        enter();
    }

    @Override
    public void close() {
        // A second close does nothing.
        if (session == null) return;
        bridge.exitReplaySession(saved, session);
        session = null;
        saved = null;
        seededCamera = null;
        forgetAvatar();
    }

    private void forgetAvatar() {
        this.avatar = null;
        this.recordedId = null;
    }

    private void requireOpen() {
        if (session == null) throw new IllegalStateException("Replay session is closed");
    }

    @Override
    public void tickWorld() {
        requireOpen();
        bridge.tickReplayWorld(session);
    }

    @Override
    public void pumpPacket(byte[] frame) throws Exception {
        requireOpen();
        int id = packetId(frame);
        switch (id) {
            // These IDs are dropped without decoding.
            case 0x00, 0x2D, 0x2E, 0x36, 0x3F, 0x40, 0x43, 0x46, 0x48 -> {}
            case 0x08 -> seedFromPosition(frame);
            default -> {
                bridge.dispatchPacket(session, bridge.decodePacket(frame));
                // After these two IDs the recorded avatar reference is dropped and the camera is
                // made no-clip and invisible again.
                if (id == 0x01 || id == 0x07) {
                    forgetAvatar();
                    configureCamera(session);
                }
            }
        }
    }

    private void seedFromPosition(byte[] frame) {
        if (seededCamera != null) return;
        // Only exact 34-byte frames are used: the ID byte, three doubles and two floats (1 + 24 +
        // 8 = 33 bytes), then a zero trailing byte.
        if (frame.length != 34 || frame[0] != 0x08 || frame[33] != 0) return;
        Object camera = player();
        if (camera == null) return;

        ByteBuffer data = ByteBuffer.wrap(frame, 1, 32);
            bridge.setEntityPose(camera, data.getDouble(), data.getDouble(), data.getDouble(),
                              data.getFloat(), data.getFloat());
        seededCamera = camera;
    }

    /**
     * Reads the leading VarInt: 7 low bits per byte, least significant first, continuing while the
     * high bit is set. For example 0x08 gives 8 after one byte, and 0x80 0x01 gives 128. A fifth
     * byte with any high nibble bit set, or a frame that ends mid-number, is rejected.
     */
    private static int packetId(byte[] frame) throws IOException {
        if (frame == null || frame.length > 2_097_152) throw new IOException("Invalid replay packet length");
        int id = 0;
        for (int i = 0; i < frame.length && i < 5; i++) {
            int b = frame[i] & 0xFF;
            if (i == 4 && (b & 0xF0) != 0) break;
            id |= (b & 0x7F) << 7 * i;
            if ((b & 0x80) == 0) return id;
        }
        throw new IOException("Invalid replay packet ID");
    }

    @Override
    public void applyPose(double x, double y, double z, float yaw, float pitch) {
        // Before any player state is applied there is no recorded ID, so Integer.MIN_VALUE is
        // passed.
        placeAvatar(recordedId == null ? Integer.MIN_VALUE : recordedId, x, y, z, yaw, pitch);
    }

    private void placeAvatar(int id, double x, double y, double z, float yaw, float pitch) {
        requireOpen();
        Object camera = player();
        Object target = bridge.recordedAvatar(session, id);
        // The avatar must be a distinct entity from the camera, otherwise posing it would move the
        // view.
        if (target == null || target == camera) throw new IllegalStateException("Missing recorded avatar");
        bridge.setEntityPose(target, x, y, z, yaw, pitch);
        avatar = target;
        // The camera follows the avatar only once per camera entity, so later poses move the
        // avatar alone.
        if (camera != null && seededCamera != camera) {
            bridge.setEntityPose(camera, x, y, z, yaw, pitch);
            seededCamera = camera;
        }
    }

    @Override
    public void applyPlayerState(int entityId, double x, double y, double z,
                                 float yaw, float pitch, boolean sneaking, boolean swinging,
                                 byte[] held, byte[] helmet,
                                 byte[] chest, byte[] legs, byte[] boots) {
        placeAvatar(entityId, x, y, z, yaw, pitch);
        // The ID is stored only after placement succeeds, so a failed lookup keeps the previous
        // one.
        recordedId = entityId;
        bridge.setSneaking(avatar, sneaking);
        bridge.setSwinging(avatar, swinging);
        // The array order gives the equipment slot index, from 0 for the held item to 4 for the
        // boots.
        byte[][] items = { held, helmet, chest, legs, boots };
        for (int slot = 0; slot < items.length; slot++)
            bridge.setEquipment(avatar, slot, bridge.decodeItemStack(items[slot]));
    }

    @Override
    public Object handle() {
        return session;
    }

    @Override
    public Object world() {
        return session == null ? null : bridge.sessionWorld(session);
    }

    @Override
    public Object player() {
        return session == null ? null : bridge.sessionPlayer(session);
    }

    @Override
    public List<Object> players() {
        if (session == null) return Collections.emptyList();
        Object camera = player();
        List<Object> players = new ArrayList<>();
        for (Object player : bridge.worldPlayers(session))
            if (player != camera) players.add(player);
        return players;
    }

    @Override
    public Object entityById(int id) {
        if (session == null) return null;
        // The recorded ID resolves to the cached avatar, and the camera entity is never returned.
        if (recordedId != null && id == recordedId) return avatar;
        Object entity = bridge.entityById(session, id);
        return entity == player() ? null : entity;
    }
}
