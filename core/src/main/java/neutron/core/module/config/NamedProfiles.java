/*
 * Named snapshots of module state kept under the launcher's root, one <name>.json file each,
 * shared by every client that uses that root. save copies the current entries (enabled, keybind,
 * settings) of the modules this client has into the profile, keeping entries of modules it lacks;
 * switchTo applies a profile's entries to those modules and undoes every applied module, last
 * first, when one fails. Config's runtime blocks saves during a switch, then its document is
 * refreshed and flushed. The chosen profile is kept per preferences file in active.json.
 */
package neutron.core.module.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NamedProfiles {
    /** What Config lends the profiles: its modules, its live document and its save switch. */
    public interface Runtime {
        /** Descriptions of the modules profiles may touch; each has a "name". */
        List<Map<String, Object>> catalog();

        /** The live preferences document, refreshed from the modules. */
        Map<String, Object> current() throws IOException;

        void switching(boolean active);

        void flush() throws IOException;

        /** An action that puts the module back to its previous entry. */
        Runnable rollback(String moduleName, Map<String, Object> previous);

        void restore(String moduleName, Map<String, Object> values);
    }

    private static final String ACTIVE = "active.json";

    private final Path directory;
    private final String version;
    private final Path config;
    private final Runtime runtime;

    public NamedProfiles(Path directory, String version, Path config, Runtime runtime) {
        this.directory = directory;
        this.version = version;
        this.config = config;
        this.runtime = runtime;
    }

    /** The folder profiles live in beside the launcher's other files. */
    public static Path launcherRoot() {
        return ConfigPaths.defaultRoot().resolve("profiles");
    }

    /** Profile names, sorted; empty while the folder does not exist. */
    public List<String> names() throws IOException {
        List<String> names = new ArrayList<>();
        if (!Files.isDirectory(directory)) return names;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(directory, "*.json")) {
            for (Path file : files) {
                String name = file.getFileName().toString();
                if (!name.equals(ACTIVE)) names.add(name.substring(0, name.length() - 5));
            }
        }
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /** The profile last chosen for this preferences file, or null. */
    public String active() throws IOException {
        Object name = readObject(directory.resolve(ACTIVE)).get(config.toString());
        return name instanceof String && Files.exists(file((String) name)) ? (String) name : null;
    }

    /** Writes the current module state into the named profile, creating it, and makes it active. */
    public void save(String name) throws IOException {
        Path file = file(name);
        Map<String, Object> profile = readObject(file);
        Map<String, Object> modules = section(profile, "modules");
        Map<String, Object> current = section(runtime.current(), "modules");
        for (Map<String, Object> module : runtime.catalog()) {
            String moduleName = (String) module.get("name");
            Object entry = current.get(moduleName);
            if (entry instanceof Map) modules.put(moduleName, copy(entry));
        }
        profile.put("name", name);
        profile.put("version", version);
        profile.put("modules", modules);
        write(file, profile);
        setActive(name);
    }

    /**
     * Applies the named profile. A module whose restore throws, or that declines its enabled state,
     * rolls back every module applied so far before the failure is rethrown.
     */
    public void switchTo(String name) throws IOException {
        Path file = file(name);
        if (!Files.exists(file)) throw new NoSuchFileException(file.toString());
        Map<String, Object> modules = section(readObject(file), "modules");
        runtime.flush();
        Map<String, Object> previous = section(runtime.current(), "modules");
        List<Runnable> undo = new ArrayList<>();
        runtime.switching(true);
        try {
            for (Map<String, Object> module : runtime.catalog()) {
                String moduleName = (String) module.get("name");
                Object values = modules.get(moduleName);
                if (!(values instanceof Map)) continue;
                Object before = previous.get(moduleName);
                undo.add(runtime.rollback(moduleName, before instanceof Map
                        ? copy(before) : new LinkedHashMap<String, Object>()));
                runtime.restore(moduleName, copy(values));
            }
        } catch (RuntimeException failure) {
            for (int i = undo.size() - 1; i >= 0; i--) {
                try {
                    undo.get(i).run();
                } catch (RuntimeException again) {
                    failure.addSuppressed(again);
                }
            }
            throw failure;
        } finally {
            runtime.switching(false);
        }
        runtime.current();
        runtime.flush();
        setActive(name);
    }

    /** Removes the profile file; the active choice is dropped with it. */
    public void delete(String name) throws IOException {
        Files.deleteIfExists(file(name));
    }

    private void setActive(String name) throws IOException {
        Path file = directory.resolve(ACTIVE);
        Map<String, Object> active = readObject(file);
        active.put(config.toString(), name);
        write(file, active);
    }

    /** Names become file names, so they must be non-blank and free of path characters. */
    private Path file(String name) {
        if (name == null || name.trim().isEmpty() || name.equals(".") || name.equals("..")
                || name.matches(".*[\\\\/:*?\"<>|\\p{Cntrl}].*") || (name + ".json").equals(ACTIVE))
            throw new IllegalArgumentException("Invalid profile name: " + name);
        return directory.resolve(name + ".json");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readObject(Path file) throws IOException {
        byte[] content;
        try {
            content = Files.readAllBytes(file);
        } catch (NoSuchFileException missing) {
            return new LinkedHashMap<String, Object>();
        }
        try {
            Object parsed = Json.parse(new String(content, StandardCharsets.UTF_8));
            if (parsed instanceof Map) return (Map<String, Object>) parsed;
        } catch (Json.ParseException damaged) {
            throw new IOException("Damaged profile file " + file, damaged);
        }
        throw new IOException("Expected an object in " + file);
    }

    private static void write(Path file, Map<String, Object> content) throws IOException {
        DocumentFiles.replace(file, Json.toJson(content).getBytes(StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> section(Map<String, Object> parent, String key) {
        Object existing = parent.get(key);
        return existing instanceof Map ? (Map<String, Object>) existing : new LinkedHashMap<String, Object>();
    }

    /** A deep copy through JSON, so later changes to the live document do not reach it. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> copy(Object entry) {
        try {
            return (Map<String, Object>) Json.parse(Json.toJson(entry));
        } catch (Json.ParseException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
