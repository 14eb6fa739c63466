/*
 * One record read back from a recording: its tag, its timestamp and the decoded body. Tags follow
 * the writers: 0 end, 1 packet, 2 pose, 3 local packet, 4 snapshot, 5 player state, 6 metadata
 * (whose pairs the reader keeps in its ReplayMeta). The accessors hand out the body for their tag
 * and throw for any other.
 */
package neutron.core.replay.format;

import java.util.List;

public final class ReplayRecord {
    public final int tag;
    /** Elapsed time since the recording started; 0 for the end record. */
    public final long timeNanos;
    private final Object body;

    ReplayRecord(int tag, long timeNanos, Object body) {
        this.tag = tag;
        this.timeNanos = timeNanos;
        this.body = body;
    }

    /** The packet frame of a packet or local packet record. */
    public byte[] frame() {
        if (tag != 1 && tag != 3) throw wrongTag();
        return (byte[]) body;
    }

    public PoseSample pose() {
        if (tag != 2) throw wrongTag();
        return (PoseSample) body;
    }

    public Snapshot snapshot() {
        if (tag != 4) throw wrongTag();
        return (Snapshot) body;
    }

    public PlayerStateRecord playerState() {
        if (tag != 5) throw wrongTag();
        return (PlayerStateRecord) body;
    }

    private IllegalStateException wrongTag() {
        return new IllegalStateException("Replay record has tag " + tag);
    }

    /** The starting world: packet frames in order, then the recorder's pose. */
    public static final class Snapshot {
        public final List<byte[]> frames;
        public final PoseSample pose;

        Snapshot(List<byte[]> frames, PoseSample pose) {
            this.frames = frames;
            this.pose = pose;
        }
    }

    /**
     * The recorded player's state. equipment holds the held item, helmet, chest, legs and boots in
     * that order; an empty slot is null.
     */
    public static final class PlayerStateRecord {
        public final int entityId;
        public final double x;
        public final double y;
        public final double z;
        public final float yaw;
        public final float pitch;
        public final boolean sneaking;
        public final boolean swinging;
        public final byte[][] equipment;

        PlayerStateRecord(int entityId, double x, double y, double z, float yaw, float pitch,
                          boolean sneaking, boolean swinging, byte[][] equipment) {
            this.entityId = entityId;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            this.sneaking = sneaking;
            this.swinging = swinging;
            this.equipment = equipment;
        }
    }
}
