/*
 * Reads a recording written by ReplayWriter (version 1) or NrpWriter (version 2). Both start with a
 * big-endian header of MAGIC (int), version and protocol (shorts) and the start epoch millis
 * (long); then come records of a tag byte and elapsed nanos (long) with a tag-specific body, and
 * finally a tag 0 byte with the drop count (long). The constructor scans the whole file once to
 * validate it and to learn the metadata, the duration and whether timestamps ever go backwards.
 * A file that stops mid-record (a recording cut short) is read up to its last whole record and
 * reported incomplete. next then hands out the records from the start, reset rewinds to them.
 */
package neutron.core.replay.format;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ReplayReader implements Closeable {
    private static final int MAGIC = 0x4E52_5000;
    private static final int HEADER_BYTES = 16;
    /** Largest packet frame or equipment stack either writer accepts. */
    private static final int MAX_FRAME_BYTES = 2 << 20;
    private static final int MAX_SNAPSHOT_FRAMES = 65536;
    private static final int MAX_META_PAIRS = 256;

    private final FileChannel file;
    private final int version;
    private final ReplayMeta meta;
    private final boolean ordered;
    /** Whole records found by the scan, the end record included when present. */
    private final long records;
    private DataInputStream in;
    private long read;

    public ReplayReader(Path path) throws IOException {
        file = FileChannel.open(path, StandardOpenOption.READ);
        try {
            DataInputStream data = stream(0L);
            if (data.readInt() != MAGIC) throw new IOException("Not a replay recording");
            version = data.readUnsignedShort();
            if (version != 1 && version != 2) throw new IOException("Unsupported replay version " + version);
            data.readUnsignedShort();
            long start = data.readLong();

            // The same stream continues from the header into the records.
            Map<String, String> properties = new LinkedHashMap<>();
            long count = 0L, maximum = 0L, previous = 0L;
            boolean inOrder = true, complete = false;
            for (;;) {
                ReplayRecord r;
                try {
                    r = read(data, false, properties);
                } catch (EOFException truncated) {
                    break;
                }
                count++;
                if (r.tag == 0) {
                    complete = true;
                    break;
                }
                if (r.timeNanos < previous) inOrder = false;
                previous = r.timeNanos;
                maximum = Math.max(maximum, r.timeNanos);
            }
            records = count;
            ordered = inOrder;
            meta = new ReplayMeta(start, maximum, complete, Collections.unmodifiableMap(properties));
            reset();
        } catch (IOException | RuntimeException e) {
            try { file.close(); } catch (IOException cleanup) { e.addSuppressed(cleanup); }
            throw e;
        }
    }

    private DataInputStream stream(long position) throws IOException {
        file.position(position);
        // Not closed when replaced: closing it would close the shared channel.
        return new DataInputStream(new BufferedInputStream(Channels.newInputStream(file), 1 << 16));
    }

    public ReplayMeta meta() { return meta; }

    /** True when no record is stamped earlier than the one before it. */
    public boolean timestampsOrdered() { return ordered; }

    /** The latest timestamp of any record. */
    public long durationNanos() { return meta.durationNanos; }

    /** Moves back to the first record. */
    public void reset() throws IOException {
        in = stream(HEADER_BYTES);
        read = 0L;
    }

    /**
     * The next record, the end record (tag 0) last; null once every whole record has been read.
     */
    public ReplayRecord next() throws IOException {
        if (read >= records) return null;
        ReplayRecord r = read(in, true, null);
        read++;
        return r;
    }

    /**
     * Reads one record. Without keep, frame bodies are skipped and only META pairs are kept, into
     * properties.
     */
    private ReplayRecord read(DataInputStream data, boolean keep, Map<String, String> properties)
            throws IOException {
        int tag = data.readUnsignedByte();
        if (tag == 0) {
            long dropped = data.readLong();
            if (dropped < 0) throw new IOException("Negative drop count");
            return new ReplayRecord(0, 0L, null);
        }
        if (tag > (version == 1 ? 3 : 6)) throw new IOException("Unsupported replay tag " + tag);
        long time = data.readLong();
        if (time < 0) throw new IOException("Negative timestamp");
        switch (tag) {
            case 1: case 3:
                return new ReplayRecord(tag, time, bytes(data, 1, keep));
            case 2:
                return new ReplayRecord(tag, time, pose(data));
            case 4: {
                int count = data.readInt();
                if (count < 0 || count > MAX_SNAPSHOT_FRAMES) throw new IOException("Invalid snapshot frame count");
                List<byte[]> frames = new ArrayList<>(keep ? count : 0);
                for (int i = 0; i < count; i++) {
                    byte[] frame = bytes(data, 1, keep);
                    if (keep) frames.add(frame);
                }
                return new ReplayRecord(tag, time, new ReplayRecord.Snapshot(frames, pose(data)));
            }
            case 5: {
                int entityId = data.readInt();
                double x = data.readDouble(), y = data.readDouble(), z = data.readDouble();
                float yaw = data.readFloat(), pitch = data.readFloat();
                int flags = data.readUnsignedByte();
                // Held item, helmet, chest, legs and boots; length 0 is an empty slot.
                byte[][] equipment = new byte[5][];
                for (int i = 0; i < equipment.length; i++) equipment[i] = bytes(data, 0, keep);
                return new ReplayRecord(tag, time, new ReplayRecord.PlayerStateRecord(entityId,
                        x, y, z, yaw, pitch, (flags & 1) != 0, (flags & 2) != 0, equipment));
            }
            default: {
                int pairs = data.readInt();
                if (pairs < 0 || pairs > MAX_META_PAIRS) throw new IOException("Invalid metadata pair count");
                for (int i = 0; i < pairs; i++) {
                    String key = data.readUTF(), value = data.readUTF();
                    if (properties != null) properties.put(key, value);
                }
                return new ReplayRecord(tag, time, null);
            }
        }
    }

    /**
     * A length-prefixed byte block of at least minimum bytes; an empty block reads as null, and a
     * skipped one as null too.
     */
    private static byte[] bytes(DataInputStream data, int minimum, boolean keep) throws IOException {
        int length = data.readInt();
        if (length < minimum || length > MAX_FRAME_BYTES) throw new IOException("Invalid frame length " + length);
        if (!keep) {
            data.skipNBytes(length);
            return null;
        }
        if (length == 0) return null;
        byte[] bytes = new byte[length];
        data.readFully(bytes);
        return bytes;
    }

    private static PoseSample pose(DataInputStream data) throws IOException {
        return new PoseSample(data.readDouble(), data.readDouble(), data.readDouble(),
                data.readFloat(), data.readFloat());
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
