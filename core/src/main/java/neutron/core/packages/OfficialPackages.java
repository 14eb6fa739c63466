/*
 * The official packages the launcher has installed, read from packages/official.json under the
 * default root: a JSON array of module names. Without that file every module counts as installed,
 * so installed gives null. The file is read again when its modification time changes, checked at
 * most once a second; after close the last answer stays.
 */
package neutron.core.packages;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import neutron.core.module.config.ConfigPaths;
import neutron.core.module.config.Json;

public final class OfficialPackages {
    private static final long INTERVAL_MILLIS = 1000;

    private final Path file;
    private Set<String> installed;
    private long modified = Long.MIN_VALUE;
    private long lastCheck = Long.MIN_VALUE;
    private boolean closed;

    public OfficialPackages() {
        this(ConfigPaths.defaultRoot().resolve("packages").resolve("official.json"));
    }

    OfficialPackages(Path file) {
        this.file = file;
    }

    /** Installed names, or null while no list exists; an unreadable list keeps the last answer. */
    public Set<String> installed() {
        long now = System.currentTimeMillis();
        if (closed || now - lastCheck < INTERVAL_MILLIS && lastCheck != Long.MIN_VALUE) return installed;
        lastCheck = now;
        try {
            long time = Files.getLastModifiedTime(file).toMillis();
            if (time == modified) return installed;
            Object json = Json.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            if (!(json instanceof List)) return installed;
            Set<String> names = new LinkedHashSet<>();
            for (Object name : (List<?>) json) if (name instanceof String) names.add((String) name);
            modified = time;
            installed = Collections.unmodifiableSet(names);
        } catch (NoSuchFileException missing) {
            modified = Long.MIN_VALUE;
            installed = null;
        } catch (IOException | Json.ParseException unreadable) {
        }
        return installed;
    }

    public void close() {
        closed = true;
    }
}
