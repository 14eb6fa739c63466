/*
 * Publishes which modules exist, which are available on this client and why the others are not.
 * publish merges the bundled catalog with the live manager's definitions into defaults.
 * refreshAvailability marks each entry with available and reason, then either hands the list to a
 * SessionPublication or writes runtime-modules.json in this runtime's directory. finish ends the
 * run by finishing the publication or renaming the file to final-modules.json, and drops defaults.
 */
package neutron.core.module;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import neutron.core.adapter.session.SessionPublication;
import neutron.core.mapping.ClientFlavor;
import neutron.core.module.config.Json;

public final class RuntimeManifest {
    private static final String FILE = "runtime-modules.json";

    private final Path directory;
    private final ClientFlavor flavor;
    private SessionPublication publication;
    /**
     * Null until publish and again after finish; while it is null, refreshAvailability does
     * nothing.
     */
    private Map<String, Map<String, Object>> defaults;

    public void publication(SessionPublication value) {
        publication = value;
    }

    /**
     * A config already inside a session- directory uses that directory. Otherwise the JVM name,
     * commonly pid@host, is cut at its first '@', so pid 1234 with start time 5000 gives
     * runtime/1234-5000 beside the config.
     */
    public static RuntimeManifest forConfig(Path config, ClientFlavor flavor) {
        Path parent = config.toAbsolutePath().getParent();
        if (parent.getFileName() != null && parent.getFileName().toString().startsWith("session-")) {
            return new RuntimeManifest(parent, flavor);
        }
        // Outside a session directory, key the runtime directory by this JVM's PID and start time.
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        String pid = runtime.getName().split("@", 2)[0];
        Path directory = parent.resolve("runtime")
                .resolve(pid + "-" + runtime.getStartTime());
        return new RuntimeManifest(directory, flavor);
    }

    RuntimeManifest(Path directory, ClientFlavor flavor) {
        this.directory = directory;
        this.flavor = flavor;
    }

    public void publish(ModuleManager live) throws IOException, Json.ParseException {
        try (InputStream resource = RuntimeManifest.class
                .getResourceAsStream("/neutron/catalog/modules.json")) {
            if (resource == null) {
                throw new IOException("Missing bundled module catalog");
            }
            // The \A delimiter makes next() return the whole stream as one token.
            try (Scanner scanner = new Scanner(resource, "UTF-8").useDelimiter("\\A")) {
                publish(live, scanner.next());
            }
        }
    }

    /**
     * Each later put replaces an entry but keeps its first position. A module's catalog entry is
     * overwritten by its session-unavailable description, then by its live description, whose
     * enabled field is switched to the configured state. Catalog names that never registered keep
     * their catalog entry.
     */
    void publish(ModuleManager live, String catalog) throws IOException, Json.ParseException {
        // LinkedHashMap keeps the catalog's declared order.
        Map<String, Map<String, Object>> entries = new LinkedHashMap<>();
        @SuppressWarnings("unchecked")
        List<Object> parsed = (List<Object>) Json.parse(catalog);
        for (Object item : parsed) {
            @SuppressWarnings("unchecked")
            Map<String, Object> entry = (Map<String, Object>) item;
            String name = (String) entry.get("name");
            entries.put(name, entry);
        }
        for (Module module : live.unavailableSessionModules()) {
            Map<String, Object> entry = ModuleDescriptor.describe(module);
            entries.put(module.getName(), entry);
        }
        for (Module module : live.definitions()) {
            Map<String, Object> entry = ModuleDescriptor.describe(module);
            entry.put("enabled", module.isConfiguredEnabled());
            entries.put(module.getName(), entry);
        }
        defaults = entries;
        refreshAvailability(live);
    }

    /**
     * Available means visible in the manager right now. A missing module with no recorded reason
     * gets one naming the flavor, for example "Module did not register on VANILLA". Entries are
     * updated in place inside defaults.
     */
    public void refreshAvailability(ModuleManager live) throws IOException {
        if (defaults == null) {
            return;
        }
        for (Map.Entry<String, Map<String, Object>> module : defaults.entrySet()) {
            String name = module.getKey();
            Map<String, Object> entry = module.getValue();
            boolean available = live.get(name) != null;
            String reason = available ? null : live.rejectionReason(name);
            if (!available && reason == null) {
                reason = "Module did not register on " + flavor;
            }
            entry.put("available", available);
            entry.put("reason", reason);
        }
        if (publication != null) {
            // The publication receives a new list holding the same entry maps, and no file is
            // written.
            publication.requestPublish(new ArrayList<>(defaults.values()));
            return;
        }
        Map<String, Object> manifest = new LinkedHashMap<>();
        manifest.put("session", directory.getFileName().toString());
        manifest.put("flavor", flavor.name());
        manifest.put("modules", new ArrayList<>(defaults.values()));
        Files.createDirectories(directory);
        // Write to a temporary file first so readers never see a partial manifest.
        Path tmp = Files.createTempFile(directory, ".modules-", ".json");
        try {
            Files.write(tmp, Json.toJson(manifest).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp, directory.resolve(FILE), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary file is gone, so this removes it only when
            // writing or moving failed.
            Files.deleteIfExists(tmp);
        }
    }

    public void finish() throws IOException {
        if (publication != null) {
            publication.finish();
            defaults = null;
            return;
        }
        // Without a publication, the last written manifest, if any, is kept under
        // final-modules.json.
        Path active = directory.resolve(FILE);
        if (Files.exists(active)) {
            Files.move(active, directory.resolve("final-modules.json"),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        }
        defaults = null;
    }
}
