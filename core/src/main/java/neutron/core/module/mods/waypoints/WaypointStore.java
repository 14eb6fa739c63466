/*
 * Keeps waypoints in one JSON file, as an object keyed by scope whose values are lists of waypoint
 * rows. Reads parse the whole file. Every change goes through update, which takes an in-process
 * monitor and a file lock, re-reads the file, applies the edit to one scope's list and writes the
 * whole object back through a temporary file. The scope's list is decoded as it is read, and rows
 * with no id get a derived one. That id is saved the next time the scope is written.
 */
package neutron.core.module.mods.waypoints;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import neutron.core.features.waypoints.Waypoint;
import neutron.core.module.config.Json;

/** Cross-process waypoint persistence with ID migration and atomic replacement. */
public final class WaypointStore {
    /**
     * Single-thread executor with an unbounded queue, so tasks run one at a time in submission
     * order. With a core size of zero the worker thread ends after one idle second and is created
     * again on the next task. It is a daemon, so pending work does not keep the JVM alive.
     */
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), task -> {
                Thread worker = new Thread(task, "Neutron waypoint I/O");
                worker.setDaemon(true);
                worker.setContextClassLoader(null);
                return worker;
            });

    public static void executeIo(Runnable task) {
        IO.execute(task);
    }

    /**
     * Absolute, so getParent and resolveSibling always have a directory to work from.
     */
    private final Path file;

    WaypointStore(Path file) {
        this.file = file.toAbsolutePath();
    }

    public static WaypointStore inGameDirectory(File gameDirectory) {
        return new WaypointStore(gameDirectory.toPath().resolve("neutron").resolve("waypoints.json"));
    }

    /**
     * Read-only: takes no lock and may see the file between two writers' replacements, but never a
     * half-written file, because writes replace it whole.
     */
    public List<Waypoint> load(String scope) throws IOException {
        return points(read(), scope);
    }

    /**
     * Non-finite coordinates are rejected before locking, so NaN or infinity never reach the JSON
     * file.
     */
    List<Waypoint> add(String scope, double x, double y, double z, boolean death, int deathLimit)
            throws IOException {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            throw new IOException("Invalid waypoint position");
        }
        return update(scope, points -> {
            // The number is chosen before old deaths are pruned, so a number freed by pruning is
            // not reused by this same add.
            int number = nextNumber(points, death);
            if (death && deathLimit > 0) removeOldDeaths(points, deathLimit);
            // List.add always returns true, so an add always rewrites the file.
            return points.add(new Waypoint(UUID.randomUUID().toString(), number, x, y, z, death));
        });
    }

    /**
     * The nearest point is searched in the caller's displayed list, not the stored one; on equal
     * distances the earlier entry wins.
     */
    List<Waypoint> deleteNearest(String scope, List<Waypoint> displayed, double x, double y, double z)
            throws IOException {
        Waypoint closest = null;
        double best = Double.POSITIVE_INFINITY;
        for (Waypoint point : displayed) {
            double distance = point.distanceSquared(x, y, z);
            if (distance < best) {
                best = distance;
                closest = point;
            }
        }
        // With nothing displayed, nothing is deleted and the current stored list is returned
        // without writing.
        if (closest == null) return load(scope);
        String id = closest.id;
        // Deletes by id, not by position. If another process already removed it, removeIf returns
        // false and update skips the write.
        return update(scope, points -> points.removeIf(point -> point.id.equals(id)));
    }

    /**
     * Returns whether the list changed; false makes update return without writing.
     */
    private interface Edit {
        boolean apply(List<Waypoint> points);
    }

    /**
     * Numbers are counted separately for death and normal waypoints, and the smallest free
     * positive number is reused. Example: used normal numbers {1, 2, 4} give 3.
     */
    private static int nextNumber(List<Waypoint> points, boolean death) {
        Set<Integer> used = new HashSet<>();
        for (Waypoint point : points) if (point.death == death) used.add(point.number);
        int number = 1;
        while (used.contains(number)) number++;
        return number;
    }

    private static void removeOldDeaths(List<Waypoint> points, int limit) {
        // Removes one more than the excess, leaving room for the death about to be added. Example:
        // 5 deaths with limit 3 gives 3 removed, then the add makes 3. Zero or negative means
        // nothing is removed.
        int toRemove = (int) points.stream().filter(point -> point.death).count() - limit + 1;
        // Removes the earliest deaths in stored order; normal waypoints are skipped and never
        // count.
        for (Iterator<Waypoint> iterator = points.iterator(); toRemove > 0 && iterator.hasNext();) {
            if (iterator.next().death) {
                iterator.remove();
                toRemove--;
            }
        }
    }

    private List<Waypoint> update(String scope, Edit change) throws IOException {
        // The parent must exist for both the lock file and the temp file in write.
        Files.createDirectories(file.getParent());
        Path lockPath = file.resolveSibling(file.getFileName() + ".lock");
        // A FileLock is held per JVM, so overlapping locks from two threads in one process would
        // fail rather than wait. The class monitor serializes threads here, and the file lock
        // serializes processes.
        synchronized (WaypointStore.class) {
            try (FileChannel channel = FileChannel.open(lockPath, StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE); FileLock lock = channel.lock()) {
                // Re-read under the lock so the edit applies to whatever another process last
                // wrote, not to a stale copy.
                Map<String, Object> worlds = read();
                List<Waypoint> points = points(worlds, scope);
                if (!change.apply(points)) return points;
                // An emptied scope is removed from the object rather than stored as an empty list.
                // If the scope was never present, nothing changed on disk and no write happens.
                if (points.isEmpty()) {
                    if (worlds.remove(scope) == null) return points;
                } else {
                    worlds.put(scope, encode(points));
                }
                write(worlds);
                return points;
            }
        }
    }

    /**
     * A missing file reads as an empty, mutable, insertion-ordered object, so the first update
     * creates it. Unparseable content or a non-object top level raises IOException, and update
     * then leaves the file untouched.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> read() throws IOException {
        byte[] content;
        try {
            content = Files.readAllBytes(file);
        } catch (NoSuchFileException missing) {
            return new LinkedHashMap<>();
        }
        try {
            Object parsed = Json.parse(new String(content, StandardCharsets.UTF_8));
            if (parsed instanceof Map) return (Map<String, Object>) parsed;
        } catch (Json.ParseException error) {
            throw new IOException("Invalid waypoint file", error);
        }
        throw new IOException("Expected a waypoint object in " + file);
    }

    /**
     * Decodes and validates one scope, and any bad row fails the whole read. Numbers must be whole
     * values from 1 to Integer.MAX_VALUE, death must be a boolean and coordinates must be finite.
     * Stored ids must be strings and unique within the scope.
     */
    @SuppressWarnings("unchecked")
    private static List<Waypoint> points(Map<String, Object> worlds, String scope) throws IOException {
        List<Waypoint> points = new ArrayList<>();
        if (!worlds.containsKey(scope)) return points;

        Object entries = worlds.get(scope);
        if (!(entries instanceof List)) throw new IOException("Expected a waypoint list for " + scope);
        Set<String> identities = new HashSet<>();
        for (Object entry : (List<Object>) entries) {
            if (!(entry instanceof Map)) throw new IOException("Invalid waypoint in " + scope);
            Map<?, ?> row = (Map<?, ?>) entry;
            double displayNumber = number(row.get("number"));
            Object death = row.get("death");
            // Example: 2.0 passes, while 2.5 fails the (int) round-trip check, and so do 0 and
            // 3e9.
            if (displayNumber < 1 || displayNumber > Integer.MAX_VALUE
                    || displayNumber != (int) displayNumber || !(death instanceof Boolean)) {
                throw new IOException("Invalid waypoint ID or type in " + scope);
            }
            int number = (int) displayNumber;
            double x = number(row.get("x")), y = number(row.get("y")), z = number(row.get("z"));
            String id;
            if (row.containsKey("id")) {
                Object stored = row.get("id");
                if (!(stored instanceof String) || !identities.add((String) stored)) {
                    throw new IOException("Invalid waypoint identity in " + scope);
                }
                id = (String) stored;
            } else {
                // Rows without an id get one built from their content. Identical rows get suffixes
                // /1, /2 and so on, so ids stay unique and deleteNearest can tell them apart.
                String identity = "legacy/" + death + '/' + number + '/' + x + '/' + y + '/' + z;
                id = identity;
                for (int duplicate = 0; !identities.add(id); duplicate++) id = identity + '/' + (duplicate + 1);
            }
            points.add(new Waypoint(id, number, x, y, z, (Boolean) death));
        }
        return points;
    }

    private static double number(Object value) throws IOException {
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            if (Double.isFinite(number)) return number;
        }
        throw new IOException("Invalid waypoint number");
    }

    /**
     * Field order is fixed by LinkedHashMap, so rewritten files keep a stable key order.
     */
    private static List<Object> encode(List<Waypoint> points) {
        List<Object> rows = new ArrayList<>();
        for (Waypoint point : points) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", point.id);
            row.put("number", point.number);
            row.put("x", point.x);
            row.put("y", point.y);
            row.put("z", point.z);
            row.put("death", point.death);
            rows.add(row);
        }
        return rows;
    }

    private void write(Map<String, Object> worlds) throws IOException {
        // Staged in the target's own directory so the move stays on one file system and can be
        // atomic.
        Path staged = Files.createTempFile(file.getParent(), file.getFileName().toString(), ".tmp");
        try {
            Files.write(staged, Json.toJson(worlds).getBytes(StandardCharsets.UTF_8));
            try {
                // Readers see either the old or the new file, never a partial one. Where atomic
                // moves are not supported, the plain replace is used instead.
                Files.move(staged, file, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unavailable) {
                Files.move(staged, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the staged path no longer exists. It is only still there if
            // writing or moving failed, and this removes it.
            Files.deleteIfExists(staged);
        }
    }
}
