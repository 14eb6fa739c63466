/*
 * Keeps per-key millisecond totals in a JSON file and updates it from one background thread. Each
 * `flush` batch runs `save` on the worker, which folds the deltas into `pending`, locks a sibling
 * `.lock` file, rereads the file, adds `pending`, and rewrites the file through a temp file and a
 * move. It then adds those deltas to `committed` and publishes `baseline` as the file totals minus
 * `committed`. `pending` and `committed` are touched only on the worker thread, while `baseline`
 * and `needsFlush` are volatile so other threads can read them.
 */
package neutron.core.module.mods.playtime;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import neutron.core.module.config.Json;

/// Off-thread, atomically persisted milliseconds by target. The single worker
/// thread is a daemon with a `null` context class loader and exits when idle.
final class PlaytimeStore {
    private final      Path             file;
    /// Exactly one durable write at a time; submissions queue in order.
    private final      ThreadPoolExecutor worker   = new ThreadPoolExecutor(
        0,
        1,
        1,
        TimeUnit.SECONDS,
        new LinkedBlockingQueue<>(),
        task -> {
            // With a core size of 0, the executor still starts one thread when none exists, and
            // that thread ends after one idle second. The unbounded queue never rejects a batch.
            Thread thread = new Thread(task, "Neutron Playtime");
            thread.setDaemon(true);
            thread.setContextClassLoader(null);
            return thread;
        }
    );
    /// Deltas accepted but not yet written to disk.
    private final      Map<String, Long> pending       = new HashMap<>();
    /// Current baseline's deduction for intervals already committed to disk.
    private final      Map<String, Long> committed     = new HashMap<>();
    /**
     * Stays `null` until the first `save` that reaches the file succeeds.
     */
    private volatile   Map<String, Long> baseline;
    /**
     * Starts true, is set true again whenever a save touches disk, and is cleared only after a
     * successful save, so it stays true after any failure.
     */
    private volatile   boolean           needsFlush    = true;
    private            Future<?>         lastBatch;

    PlaytimeStore(Path file) {
        this.file = file;
    }

    /// Previous known total for this target, or `null` while the first load has
    /// not completed.
    Long previousMillis(String key) {
        Map<String, Long> current = baseline;
        // Once loaded, a key absent from the file reports 0 rather than `null`.
        return current == null ? null : current.getOrDefault(key, 0L);
    }

    /// Whether every batch this store has already been handed has finished.
    boolean idle() {
        return lastBatch == null || lastBatch.isDone();
    }

    boolean needsFlush() {
        return needsFlush;
    }

    /// Adds a batch to the ordered single-writer queue and returns the same
    /// future that `idle()` will report complete.
    Future<?> flush(Map<String, Long> deltas) {
        // One thread and a FIFO queue mean batches run strictly in submission order, and each one
        // sees the `pending` left by the one before it.
        lastBatch = worker.submit(() -> save(deltas));
        return lastBatch;
    }

    private void save(Map<String, Long> deltas) {
        // Deltas are merged before any I/O, so a batch that later fails keeps its deltas in
        // `pending` for the next batch to retry.
        deltas.forEach((key, delta) -> pending.merge(key, delta, Long::sum));
        // The first call still reads the file even with an empty map, so `flush(Map.of())` is a
        // way to load `baseline`.
        if (baseline != null && pending.isEmpty()) return;
        needsFlush = true;
        try {
            Files.createDirectories(file.getParent());
            // The lock lives on a separate file so the data file can be replaced by a move while
            // the lock is held.
            Path lockFile = file.resolveSibling(file.getFileName() + ".lock");
            try (FileChannel channel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                 FileLock ignored = lock(channel)) {
                // The file is read under the lock so that totals written meanwhile by other
                // holders of the same lock are kept, not overwritten.
                Map<String, Long> current = read();
                if (!pending.isEmpty()) {
                    pending.forEach((key, delta) -> current.merge(key, delta, Long::sum));
                    write(current);
                    // This runs only after `write` returns, so a failed write leaves the deltas in
                    // `pending` instead of counting them as committed.
                    pending.forEach((key, delta) -> committed.merge(key, delta, Long::sum));
                    pending.clear();
                }
                // Subtract everything this store has written so the baseline
                // excludes its own committed time.
                committed.forEach((key, delta) -> current.computeIfPresent(key, (ignoredKey, total) -> Math.max(0L, total - delta)));
                this.baseline = current;
                this.needsFlush = false;
            }
        } catch (IOException | RuntimeException error) {
            // On failure `baseline` keeps its old value and `needsFlush` stays true.
            System.err.println("[Neutron] Playtime could not update " + file + ": " + error);
        } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
    }

    private static FileLock lock(FileChannel channel) throws IOException, InterruptedException {
        // Tries up to 20 times with 50 ms pauses, about one second in all, before giving up with
        // an IOException.
        for (int attempt = 0; attempt < 20; attempt++) {
            try {
                FileLock lock = channel.tryLock();
                if (lock != null) return lock;
            } catch (OverlappingFileLockException ignored) {}
            Thread.sleep(50);
        }
        throw new IOException("Timed out waiting for the playtime file lock");
    }

    private Map<String, Long> read() throws IOException {
        byte[] contents;
        // A missing file counts as an empty map, which is what the first run sees.
        try { contents = Files.readAllBytes(file); }
        catch (NoSuchFileException missing) { return new LinkedHashMap<>(); }
        try {
            Object parsed = Json.parse(new String(contents, StandardCharsets.UTF_8));
            if (!(parsed instanceof Map<?, ?> source)) throw new IOException("Expected a playtime object");
            Map<String, Long> values = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : source.entrySet()) {
                Object value = entry.getValue();
                if (!(value instanceof Number)) throw new IOException("Expected milliseconds for " + entry.getKey());
                double millis = ((Number) value).doubleValue();
                // Accepts only non-negative whole numbers below 2^53, the range in which a double
                // holds every integer exactly, so the cast to long loses nothing.
                if (millis < 0 || millis >= 9_007_199_254_740_992D || millis != Math.rint(millis))
                    throw new IOException("Invalid milliseconds for " + entry.getKey());
                values.put((String) entry.getKey(), (long) millis);
            }
            return values;
        } catch (Json.ParseException error) { throw new IOException("Invalid playtime file", error); }
    }

    private void write(Map<String, Long> values) throws IOException {
        // The temp file is created in the target's own directory so the move is a rename on the
        // same filesystem.
        Path temporary = Files.createTempFile(file.getParent(), "playtime-", ".tmp");
        try {
            Files.write(temporary, Json.toJson(values).getBytes(StandardCharsets.UTF_8));
            try { Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException unavailable) {
                // If the filesystem does not support an atomic move, a plain replacing move is
                // used instead.
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally { Files.deleteIfExists(temporary); }
    }
}
