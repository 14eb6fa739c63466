/*
 * Watches the HUD package folder (packages/hud under the default root) for *.json package files.
 * start takes the first look; applyChanges, called every tick, looks again at most once a second
 * and reports packages that appeared or changed to install and ids that disappeared to remove.
 * Unreadable files count as absent.
 */
package neutron.core.packages;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import neutron.core.module.config.ConfigPaths;
import neutron.core.module.config.Json;

public final class PackageFolder {
    private static final long INTERVAL_MILLIS = 1000;

    private final Path folder;
    private final Map<String, HudPackage> installed = new HashMap<>();
    private boolean started;
    private long lastScan;

    public PackageFolder() {
        this(ConfigPaths.defaultRoot().resolve("packages").resolve("hud"));
    }

    PackageFolder(Path folder) {
        this.folder = folder;
    }

    public void start() {
        started = true;
        lastScan = 0;
    }

    public void applyChanges(Consumer<HudPackage> install, Consumer<String> remove) {
        long now = System.currentTimeMillis();
        if (!started || now - lastScan < INTERVAL_MILLIS) return;
        lastScan = now;
        Map<String, HudPackage> found = scan();
        for (String id : installed.keySet().toArray(new String[0])) {
            if (!found.containsKey(id)) {
                installed.remove(id);
                remove.accept(id);
            }
        }
        for (HudPackage spec : found.values()) {
            if (!spec.equals(installed.get(spec.id))) {
                installed.put(spec.id, spec);
                install.accept(spec);
            }
        }
    }

    public void close() {
        started = false;
    }

    private Map<String, HudPackage> scan() {
        Map<String, HudPackage> found = new HashMap<>();
        if (!Files.isDirectory(folder)) return found;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*.json")) {
            for (Path file : files) {
                try {
                    Object json = Json.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                    HudPackage spec = json instanceof Map ? HudPackage.fromJson((Map<?, ?>) json) : null;
                    if (spec != null) found.put(spec.id, spec);
                } catch (IOException | Json.ParseException unreadable) {
                }
            }
        } catch (IOException unreadable) {
            // Keep what is installed rather than dropping everything on a listing failure.
            return new HashMap<>(installed);
        }
        return found;
    }
}
