/*
 * Serializes a replay recording as a 16-byte header followed by records, each a one-byte tag and a
 * long timestamp plus a tag-specific body, closed by a tag 0 record holding a drop count. The
 * started and finished flags enforce call order: metadata only before any other record, and
 * nothing after finish. Each writer validates its whole input before emitting the prefix, so a
 * rejected call leaves no partial record. Timestamps need only be non-negative; they may go out of
 * order.
 */
package neutron.core.replay.format;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Stream writer for version 2 NRP recordings. Records are appended in the order they are written.
 */
public final class NrpWriter implements Closeable {
    private final DataOutputStream out;
    /**
     * Set by the first record prefix, after which writeMeta is refused.
     */
    private boolean started;
    private boolean finished;

    /** Writes the file header followed by the recording start time in epoch milliseconds. */
    public NrpWriter(OutputStream output, long startEpochMillis) throws IOException {
        out = new DataOutputStream(new BufferedOutputStream(output));
        out.writeInt(1314017280);
        out.writeShort(2);
        out.writeShort(47);
        out.writeLong(startEpochMillis);
    }

    /** METADATA must be the first record. */
    public void writeMeta(Map<String, String> meta) throws IOException {
        if (started) throw new IllegalStateException("META must be the first record");
        if (meta.size() > 256)
            throw new IllegalArgumentException("Too many metadata pairs");
        // Built in memory so a limit failure throws before the tag and timestamp reach the stream.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(buf);
        body.writeInt(meta.size());
        for (Map.Entry<String, String> e : meta.entrySet()) {
            body.writeUTF(e.getKey());
            body.writeUTF(e.getValue());
            // Checked after each pair, including the 4-byte count; writeUTF itself throws for a
            // string over 65535 encoded bytes.
            if (buf.size() > 1048576)
                throw new IllegalArgumentException("Metadata exceeds byte limit");
        }
        // Metadata is stamped 0, and this call sets started, so a second writeMeta throws.
        writePrefix(6, 0L);
        buf.writeTo(out);
    }

    /** Appends a received packet frame. */
    public void writePacket(long timeNanos, byte[] frame) throws IOException {
        writeFrame(1, timeNanos, frame);
    }

    /** Appends a locally generated packet frame at its capture time. */
    public void writeLocalPacket(long timeNanos, byte[] frame) throws IOException {
        writeFrame(3, timeNanos, frame);
    }

    /**
     * The body is three doubles and two floats, 32 bytes after the 9-byte prefix.
     */
    public void writePose(long timeNanos, double x, double y, double z, float yaw, float pitch)
            throws IOException {
        writePrefix(2, timeNanos);
        out.writeDouble(x);
        out.writeDouble(y);
        out.writeDouble(z);
        out.writeFloat(yaw);
        out.writeFloat(pitch);
    }

       /** Appends packet frames first, then the recorded player pose. */
       public void writeSnapshot(long timeNanos, List<byte[]> frames, PoseSample pose)
           throws IOException {
              if (frames.size() > 65536) throw new IllegalArgumentException("Too many snapshot frames");
              if (pose == null) throw new IllegalArgumentException("Missing snapshot pose");
              // Starts at the 4-byte count plus the 32-byte pose; each frame adds 4 plus its
              // length, so frames of 10 and 20 bytes give 36 + 14 + 24 = 74.
              int bytes = 36;
              for (byte[] frame : frames) {
                     checkFrame(frame);
                     bytes += 4 + frame.length;
                     if (bytes > 134217728) throw new IllegalArgumentException("Snapshot exceeds byte limit");
              }
              writePrefix(4, timeNanos);
              out.writeInt(frames.size());
              for (byte[] frame : frames) { out.writeInt(frame.length); out.write(frame); }
              out.writeDouble(pose.x); out.writeDouble(pose.y); out.writeDouble(pose.z);
              out.writeFloat(pose.yaw); out.writeFloat(pose.pitch);
       }

       public void writePlayerState(long timeNanos, int entityId, double x, double y, double z,
                     float yaw, float pitch, boolean sneaking, boolean swinging, byte[] held,
                     byte[] helmet, byte[] chest, byte[] legs, byte[] boots) throws IOException {
              // The player hands equipment[0] through [4] to the session in this same order.
              byte[][] equipment = {held, helmet, chest, legs, boots};
              for (byte[] stack : equipment) {
                     if (stack != null && stack.length > 2097152) {
                            throw new IllegalArgumentException("Equipment stack exceeds byte limit");
                     }
              }
              writePrefix(5, timeNanos);
              out.writeInt(entityId);
              out.writeDouble(x); out.writeDouble(y); out.writeDouble(z);
              out.writeFloat(yaw); out.writeFloat(pitch);
              // Bit 0 is sneaking and bit 1 is swinging; both set writes 3.
              out.writeByte((sneaking ? 1 : 0) | (swinging ? 2 : 0));
              for (byte[] stack : equipment) {
                     // A null stack is written as length 0 with no data, the same as an empty
                     // array.
                     out.writeInt(stack == null ? 0 : stack.length);
                     if (stack != null) out.write(stack);
              }
       }

    /**
     * The end marker has no timestamp and is not flushed here; close pushes out the buffered
     * bytes.
     */
    public void finish(long droppedRecords) throws IOException {
        requireUnfinished();
        if (droppedRecords < 0) throw new IllegalArgumentException("Negative drop count");
        out.writeByte(0);
        out.writeLong(droppedRecords);
        finished = true;
    }

    private void writeFrame(int tag, long timeNanos, byte[] frame) throws IOException {
        checkFrame(frame);
        writePrefix(tag, timeNanos);
        out.writeInt(frame.length);
        out.write(frame);
    }

    /**
     * Frames must hold 1 to 2097152 bytes; null is reported as length -1.
     */
    private void checkFrame(byte[] frame) {
        if (frame == null || frame.length < 1 || frame.length > 2097152)
            throw new IllegalArgumentException("Invalid packet length: "
                    + (frame == null ? -1 : frame.length));
    }

    private void writePrefix(int tag, long timeNanos) throws IOException {
        requireUnfinished();
        if (timeNanos < 0) throw new IllegalArgumentException("Negative timestamp");
        started = true;
        out.writeByte(tag);
        out.writeLong(timeNanos);
    }

    private void requireUnfinished() {
        if (finished) throw new IllegalStateException("Recording already finished");
    }

    @Override
    public void close() throws IOException {
        // Also closes the wrapped stream, whether or not finish ran.
        out.close();
    }
}
