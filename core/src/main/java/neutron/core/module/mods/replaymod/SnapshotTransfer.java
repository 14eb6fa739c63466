/*
 * Passes encoded snapshot frames from a capturing thread to one writer thread through a small
 * bounded queue guarded by this object's monitor. The producer calls add for each frame, then
 * complete or fail; the consumer calls write, which drains the queue through next, spools each
 * frame to a temporary file, then gives NrpWriter.writeSnapshot a lazily read list with the pose.
 * Once finished is set, add refuses frames and next returns null after the queue empties.
 */
package neutron.core.module.mods.replaymod;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractList;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import neutron.core.replay.format.NrpWriter;
import neutron.core.replay.format.PoseSample;

final class SnapshotTransfer {

    private final ArrayDeque<byte[]> pending = new ArrayDeque<>();
    private final PoseSample pose;
    private static final long STALL_NANOS = TimeUnit.SECONDS.toNanos(2);
    static final int MAX_FRAMES = 65536;
    static final int MAX_BYTES = 128 * 1024 * 1024;

    SnapshotTransfer(PoseSample pose) {
        this.pose = pose;
    }
    private int frameCount;
    /**
     * Starts with 4 + 32 bytes counted against MAX_BYTES; each frame adds a 4-byte length prefix
     * plus its length.
     */
    private int payloadBytes = 4 + 32;
    private boolean finished;
    private boolean failed;

    /**
     * Rejects empty or oversized frames, a 65537th frame, or one that would push payloadBytes past
     * MAX_BYTES; the check subtracts from MAX_BYTES rather than adding totals, so it cannot
     * overflow int. With four frames queued it waits up to two seconds overall, then cancels.
     */
    synchronized void add(byte[] frame) throws InterruptedException {
        if (frame.length == 0 || frame.length > 2097152
                || frameCount >= MAX_FRAMES || frame.length + 4 > MAX_BYTES - payloadBytes) {
            throw new IllegalArgumentException("Snapshot frame exceeds recording limits");
        }
        if (pending.size() >= 4) {
            long deadline = System.nanoTime() + STALL_NANOS;
            while (pending.size() >= 4 && !finished) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) throw new CancellationException("Snapshot writer stalled");
                // timedWait releases the monitor; the loop rechecks queue size and finished after
                // every wakeup, including spurious ones.
                TimeUnit.NANOSECONDS.timedWait(this, remaining);
            }
        }
        if (finished) throw new CancellationException("Snapshot transfer closed");
        pending.addLast(frame);
        frameCount++;
        payloadBytes += 4 + frame.length;
        notifyAll();
    }

    synchronized void complete() {
        finished = true;
        notifyAll();
    }

    /**
     * Clearing the queue makes write stop draining at once, and failed makes it throw afterwards.
     */
    synchronized void fail() {
        failed = true;
        pending.clear();
        complete();
    }

    /**
     * Does nothing after complete or fail has already run.
     */
    synchronized void failIfPending() {
        if (!finished) fail();
    }

    /**
     * Returns null only when finished with an empty queue; notifyAll frees a producer waiting for
     * room.
     */
    private synchronized byte[] next() throws InterruptedException {
        while (pending.isEmpty() && !finished) wait();
        byte[] frame = pending.pollFirst();
        notifyAll();
        return frame;
    }

    /**
     * Must run on a thread other than the producer's, since add waits on next to make room. The
     * spool file is deleted on every path.
     */
    void write(Path directory, NrpWriter writer) throws IOException, InterruptedException {
        // Frames are spooled to a temp file and read back lazily by offset.
        Path spool = Files.createTempFile(directory, ".snapshot-", ".tmp");
        try {
            List<Long> offsets = new ArrayList<>();
            long position = 0;
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(spool)))) {
                byte[] frame;
                while ((frame = next()) != null) {
                    out.writeInt(frame.length);
                    out.write(frame);
                    offsets.add(position);
                    // Each offset marks where a frame's length prefix starts; 4L keeps the sum in
                    // long.
                    position += 4L + frame.length;
                }
            }
            synchronized (this) {
                if (failed) throw new IOException("Initial world snapshot failed");
            }
            try (RandomAccessFile in = new RandomAccessFile(spool.toFile(), "r")) {
                // Frames are read from disk on each get, so writeSnapshot must use the list while
                // the file is open; I/O errors surface as UncheckedIOException.
                writer.writeSnapshot(0L, new AbstractList<byte[]>() {
                    @Override
                    public int size() {
                        return offsets.size();
                    }

                    @Override
                    public byte[] get(int index) {
                        try {
                            in.seek(offsets.get(index));
                            byte[] frame = new byte[in.readInt()];
                            in.readFully(frame);
                            return frame;
                        } catch (IOException error) {
                            throw new UncheckedIOException(error);
                        }
                    }
                }, pose);
            }
        } finally {
            Files.deleteIfExists(spool);
        }
    }
}
