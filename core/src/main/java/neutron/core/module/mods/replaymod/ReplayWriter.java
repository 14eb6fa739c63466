/*
 * Writes a big-endian binary recording through a buffered `DataOutputStream`. The header holds
 * `MAGIC` (int), `VERSION` and `PROTOCOL` (shorts) and the start epoch millis (long). Each record
 * is a kind byte plus elapsed nanos (long), followed by either a length-prefixed frame (13 + n
 * bytes) or a pose of three doubles and two floats (41 bytes). `finish` appends an `END` byte and
 * the drop count, after which record writes throw. `close` closes the stream.
 */
package neutron.core.module.mods.replaymod;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class ReplayWriter implements Closeable {
    public static final int MAGIC = 0x4E52_5000;
    public static final int VERSION = 1;
    public static final int PROTOCOL = 47;
    /// Upper bound for one framed payload.
    public static final int MAX_PACKET_BYTES = 2 << 20;
    public static final int PACKET = 1;
    public static final int POSE = 2;
    public static final int LOCAL_PACKET = 3;
    public static final int END = 0;

    private final DataOutputStream out;
    private boolean finished;

    public ReplayWriter(OutputStream output, long startEpochMillis) throws IOException {
        // Output is buffered, so the bytes are flushed only when `close` is called.
        out = new DataOutputStream(new BufferedOutputStream(output));
        out.writeInt(MAGIC);
        out.writeShort(VERSION);
        out.writeShort(PROTOCOL);
        out.writeLong(startEpochMillis);
    }

    public void writePacket(long elapsedNanos, byte[] frame) throws IOException {
        writePacket(PACKET, elapsedNanos, frame);
    }

    public void writeLocalPacket(long elapsedNanos, byte[] frame) throws IOException {
        writePacket(LOCAL_PACKET, elapsedNanos, frame);
    }

    private void writePacket(int kind, long elapsedNanos, byte[] frame) throws IOException {
        if (frame.length < 1 || frame.length > MAX_PACKET_BYTES) {
            throw new IllegalArgumentException("Invalid packet length: " + frame.length);
        }
        writePrefix(kind, elapsedNanos);
        out.writeInt(frame.length);
        out.write(frame);
    }

    public void writePose(long elapsedNanos, double x, double y, double z,
                          float yaw, float pitch) throws IOException {
        writePrefix(POSE, elapsedNanos);
        out.writeDouble(x);
        out.writeDouble(y);
        out.writeDouble(z);
        out.writeFloat(yaw);
        out.writeFloat(pitch);
    }

    private void writePrefix(int kind, long elapsedNanos) throws IOException {
        // Every record write goes through here, so this check blocks all records once the
        // recording is finished.
        if (finished) throw new IllegalStateException("Recording already finished");
        if (elapsedNanos < 0) throw new IllegalArgumentException("Negative timestamp");
        out.writeByte(kind);
        out.writeLong(elapsedNanos);
    }

    public void finish(long droppedRecords) throws IOException {
        if (finished) throw new IllegalStateException("Recording already finished");
        if (droppedRecords < 0) throw new IllegalArgumentException("Negative drop count");
        out.writeByte(END);
        out.writeLong(droppedRecords);
        // `finished` is set only after both writes succeed; if one throws, `finish` can be
        // attempted again.
        finished = true;
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
