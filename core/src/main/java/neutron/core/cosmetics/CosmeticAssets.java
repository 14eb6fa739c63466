/*
 * Reads the cosmetic files bundled with the add-on (textures and models under /cosmetics) off the
 * render thread. The first open of a path starts reading it on a daemon thread and throws Pending;
 * once read, every open gives a fresh stream over the cached bytes, or null when no such file is
 * bundled or it could not be read.
 */
package neutron.core.cosmetics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Bundled cosmetic files, read in the background. */
final class CosmeticAssets {
    /** The file is still being read; ask again on a later frame. */
    static final class Pending extends RuntimeException {
        Pending(String path) {
            super(path, null, false, false);
        }
    }

    /** Bytes by path; an empty array marks a file that is missing or unreadable. */
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<String, byte[]>();
    private static final Map<String, Boolean> READING = new ConcurrentHashMap<String, Boolean>();
    private static final ExecutorService READER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Neutron cosmetics");
        thread.setDaemon(true);
        return thread;
    });

    private CosmeticAssets() {}

    /** A stream over the bundled file, or null when there is none; throws Pending while reading. */
    static InputStream open(String path) {
        byte[] bytes = FILES.get(path);
        if (bytes != null) return bytes.length == 0 ? null : new ByteArrayInputStream(bytes);
        if (READING.putIfAbsent(path, Boolean.TRUE) == null) {
            READER.execute(() -> {
                FILES.put(path, read(path));
                READING.remove(path);
            });
        }
        throw new Pending(path);
    }

    private static byte[] read(String path) {
        try (InputStream in = CosmeticAssets.class.getResourceAsStream(path)) {
            if (in == null) return new byte[0];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toByteArray();
        } catch (IOException | RuntimeException unreadable) {
            return new byte[0];
        }
    }
}
