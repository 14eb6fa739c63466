/*
 * Accepts replay records from capture threads and writes them to an `.nrp` file on its own daemon
 * writer thread. Each producer method estimates the record's size and queues a lambda; `enqueue`
 * enforces `MAX_RECORDS` and `MAX_QUEUED_BYTES` and counts refusals in `dropped`. The writer
 * blocks in `next()` until a record arrives or the recorder is closed, writes records in order,
 * logs new drops at most once per second, then finishes the file with the drop total and renames
 * it. `result` stays null until the writer ends, and `awaitFinished` joins that thread.
 */
package neutron.core.module.mods.replaymod;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import neutron.core.replay.format.NrpWriter;
import neutron.core.replay.format.PoseSample;

final class ReplayRecorder {
    static final int MAX_RECORDS = 1024;
    static final int MAX_QUEUED_BYTES = 16 << 20;
    private static final long LOG_INTERVAL_NANOS = 1_000_000_000L;

    enum Result { SAVED, FAILED }

    @FunctionalInterface
    private interface Entry {
        void write(NrpWriter writer) throws IOException, InterruptedException;
    }

    private static final class Pending {
        final int bytes;
        final Entry entry;

        Pending(int bytes, Entry entry) {
            this.bytes = bytes;
            this.entry = entry;
        }
    }

    private final ArrayDeque<Pending> queue = new ArrayDeque<>();
    private final long startNanos;
    private final long startMillis;
    private long lastTimestamp;
    private int queuedBytes;
    private final Path directory;
    private SnapshotTransfer bootstrap;
    private boolean sawJoin;
    private long dropped;
    private boolean closed;
    private volatile Result result;
    private final Thread writer;

    ReplayRecorder(Path directory, Consumer<String> log, JoinBuffer start) {
        // When a `JoinBuffer` is supplied, its clock origin is reused so buffered frame times line
        // up with this recording's timeline.
        this.startNanos = start == null ? System.nanoTime() : start.nanos;
        this.startMillis = start == null ? System.currentTimeMillis() : start.millis;
        this.directory = directory;
        // The thread starts last, after every field it reads has been set.
        this.writer = new Thread(() -> writeFile(directory, log), "Neutron-ReplayWriter");
        writer.setDaemon(true);
        writer.setContextClassLoader(null);
        writer.start();
    }

    ReplayRecorder(Path directory, Consumer<String> log) { this(directory, log, null); }

    Result result() { return result; }
    long timestamp() { return System.nanoTime() - startNanos; }
    /**
     * This only tests for space with the same 13-byte overhead `packet` uses; it reserves nothing,
     * so a later `packet` call can still be refused.
     */
    synchronized boolean canCapturePacket(int payloadBytes) {
        if (closed) return false;
        if (!hasSpace(payloadBytes + 13)) {
            dropped++;
            return false;
        }
        return true;
    }

    synchronized void packet(long time, byte[] bytes, boolean local) {
        // The 0x200000 limit equals 2 MiB, the same as `ReplayWriter.MAX_PACKET_BYTES`.
        if (bytes == null || bytes.length == 0 || bytes.length > 0x200000) {
            drop();
            return;
        }
        // The timestamp is fixed here, under the lock, rather than when the writer runs the
        // lambda.
        long elapsed = orderedTime(time);
        boolean accepted = enqueue(13 + bytes.length, writer -> {
            if (local) writer.writeLocalPacket(elapsed, bytes);
            else writer.writePacket(elapsed, bytes);
        });
        if (accepted && bytes[0] == 0x01) sawJoin = true;
    }

    private long orderedTime(long sample) {
        // Keep the file and playback monotonic.
        lastTimestamp = Math.max(sample, lastTimestamp);
        return lastTimestamp;
    }

    synchronized boolean sawJoin() { return sawJoin; }

    void meta(String server, String world) { meta(server, world, null, null); }

    void meta(String server, String world, String playerName, String uuid) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("server", metadataValue(server));
        values.put("world", metadataValue(world));
        values.put("recorder", "neutron-replay-2");
        if (playerName != null && !playerName.isEmpty()) values.put("playerName", metadataValue(playerName));
        if (uuid != null && !uuid.isEmpty()) values.put("playerUuid", metadataValue(uuid));
        // The size estimate allows 3 bytes per character, the most UTF-8 needs for one UTF-16
        // unit, plus 4 per entry. For example, "server" with an empty value adds 4 + 3 * 6 = 22.
        int bytes = 13;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            bytes += 4 + 3 * (entry.getKey().length() + entry.getValue().length());
        }
        enqueue(bytes, writer -> writer.writeMeta(values));
    }

    /// Null becomes empty; longer values are cut to 4096 characters.
    private static String metadataValue(String value) {
        if (value == null) return "";
        return value.substring(0, Math.min(value.length(), 4096));
    }

    synchronized SnapshotTransfer snapshot(PoseSample pose) {
        SnapshotTransfer transfer = new SnapshotTransfer(pose);
        // The latest transfer is remembered so that `stop` or the writer's exit can fail it if it
        // is still pending. A refused enqueue fails it at once.
        bootstrap = transfer;
        if (!enqueue(45,
            writer -> transfer.write(directory, writer))) transfer.fail();
        return transfer;
    }

    synchronized void playerState(
        long time, int id, PoseSample pose, boolean sneaking, boolean swinging, byte[][] slots
    ) {
        // 66 is a fixed estimate for the non-item fields, with each encoded slot added on top.
        int bytes = 66;
        for (byte[] slot : slots) if (slot != null) {
            if (slot.length > 0x200000) { drop(); return; }
            bytes += slot.length;
        }
        long elapsed = orderedTime(time);
        enqueue(bytes, writer -> writer.writePlayerState(
            elapsed, id, pose.x, pose.y, pose.z, pose.yaw, pose.pitch,
            sneaking, swinging, slots[0], slots[1], slots[2], slots[3], slots[4]));
    }

    synchronized void pose(long time, double x, double y, double z, float yaw, float pitch) {
        long elapsed = orderedTime(time);
        enqueue(41, writer -> writer.writePose(elapsed, x, y, z, yaw, pitch));
    }

    /**
     * Returns false once closed or when full. `notifyAll` wakes the writer blocked in `next`.
     */
    private synchronized boolean enqueue(int bytes, Entry entry) {
        if (closed) return false;
        if (!hasSpace(bytes)) {
            dropped++;
            return false;
        }
        queue.addLast(new Pending(bytes, entry));
        queuedBytes += bytes;
        notifyAll();
        return true;
    }

    private boolean hasSpace(int bytes) {
        // Subtracting from the cap rather than adding to `queuedBytes` keeps the comparison free
        // of int overflow.
        return queue.size() < MAX_RECORDS
            && bytes <= MAX_QUEUED_BYTES - queuedBytes;
    }

    void drop() { drop(1L); }
    /// Counts records lost outside the queue while the recorder is open.
    synchronized void drop(long count) { if (!closed) dropped += count; }

    /**
     * Records already queued are still written; `next` returns null only after the queue is empty.
     */
    synchronized void stop() {
        closed = true;
        if (bootstrap != null) bootstrap.failIfPending();
        notifyAll();
    }

    boolean awaitFinished(long millis) {
        try { writer.join(millis); }
        catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
        // True means the writer has exited, and by then `result` has already been set.
        return !writer.isAlive();
    }

    private synchronized Pending next() throws InterruptedException {
        while (queue.isEmpty() && !closed) wait();
        Pending pending = queue.pollFirst();
        if (pending != null) queuedBytes -= pending.bytes;
        return pending;
    }

    private synchronized long dropCount() { return dropped; }

    private void writeFile(Path directory, Consumer<String> log) {
        Path output = null;
        Result outcome = Result.FAILED;
        try {
            Files.createDirectories(directory);
            // Colons in the ISO instant are replaced because some filesystems do not allow them in
            // file names.
            String stem = Instant.ofEpochMilli(startMillis).toString().replace(':', '-');
            // Written under a `.part` name and renamed once complete.
            output = Files.createTempFile(directory, stem + "-", ".nrp.part");
            try (OutputStream stream = Files.newOutputStream(output);
                 NrpWriter nrp = new NrpWriter(stream, startMillis)) {
                long lastLog = startNanos;
                long reportedDrops = 0;
                Pending entry;
                while ((entry = next()) != null) {
                    entry.entry.write(nrp);
                    long now = System.nanoTime();
                    if (now - lastLog >= LOG_INTERVAL_NANOS) {
                        lastLog = now;
                        reportedDrops = logDrops(log, reportedDrops);
                    }
                }
                logDrops(log, reportedDrops);
                // Drops are logged once more before the file is finished, so the count written
                // matches what was last reported.
                nrp.finish(dropCount());
            }
            String fileName = output.getFileName().toString();
            // Removing ".part" leaves a name ending in ".nrp".
            Path recording = output.resolveSibling(
                fileName.substring(0, fileName.length() - ".part".length())
            );
            Files.move(output, recording);
            // Clearing `output` keeps the `finally` block from deleting the saved recording.
            output = null;
            outcome = Result.SAVED;
            log.accept("Replay Mod saved " + recording);
        } catch (IOException | RuntimeException | InterruptedException exception) {
            log.accept("Replay Mod writer failed" + (output == null ? "" : " for " + output) + ": " + exception);
        } finally {
            if (output != null) {
                try { Files.deleteIfExists(output); }
                catch (IOException cleanup) {
                    log.accept("Replay Mod could not remove incomplete recording "
                        + output + ": " + cleanup);
                }
            }
            // If the writer fails early, producers must stop queueing; `closed` refuses them and
            // clearing the queue releases its memory.
            synchronized (this) {
                closed = true;
                if (bootstrap != null) bootstrap.failIfPending();
                queue.clear();
                queuedBytes = 0;
            }
            // The result is published last so a non-null value means all cleanup is done.
            result = outcome;
        }
    }

    private long logDrops(Consumer<String> log, long reported) {
        long current = dropCount();
        // Only drops since the last report are logged, so a count is never reported twice.
        if (current > reported) log.accept("Replay Mod dropped " + (current - reported)
            + " records (capacity or unavailable capture data)");
        return current;
    }
}
