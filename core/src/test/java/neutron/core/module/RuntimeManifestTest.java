package neutron.core.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import neutron.core.mapping.ClientFlavor;
import neutron.core.module.config.Json;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuntimeManifestTest {
    @TempDir Path dir;

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> modules(Path file) throws Exception {
        Map<String, Object> manifest = (Map<String, Object>) Json.parse(Files.readString(file));
        Map<String, Map<String, Object>> byName = new java.util.LinkedHashMap<>();
        for (Object entry : (List<Object>) manifest.get("modules")) {
            Map<String, Object> module = (Map<String, Object>) entry;
            byName.put((String) module.get("name"), module);
        }
        return byName;
    }

    @Test
    void writesEachCatalogModuleWithItsAvailabilityThenFinalModules() throws Exception {
        ModuleManager manager = new ModuleManager(null);
        manager.register(new SampleModule("FPS"));
        manager.reject("Zoom", "Missing game feature FLIGHT");
        RuntimeManifest manifest = RuntimeManifest.forConfig(dir.resolve("config.json"), ClientFlavor.VANILLA);
        manifest.publish(manager);

        Path runtime;
        try (var sessions = Files.list(dir.resolve("runtime"))) {
            runtime = sessions.findFirst().orElseThrow();
        }
        Map<String, Map<String, Object>> written = modules(runtime.resolve("runtime-modules.json"));
        assertTrue(written.size() > 100, "the bundled catalog lists every module");
        assertEquals(true, written.get("FPS").get("available"));
        assertNull(written.get("FPS").get("reason"));
        assertEquals("Missing game feature FLIGHT", written.get("Zoom").get("reason"));
        assertEquals("Module did not register on VANILLA", written.get("Clock").get("reason"));

        manifest.finish();
        assertFalse(Files.exists(runtime.resolve("runtime-modules.json")));
        assertEquals(written.keySet(), modules(runtime.resolve("final-modules.json")).keySet());
    }

    @Test
    void aDamagedCatalogIsRefused() {
        RuntimeManifest manifest = new RuntimeManifest(dir, ClientFlavor.VANILLA);
        assertThrows(Json.ParseException.class, () -> manifest.publish(new ModuleManager(null), "[{\"name\": "));
    }
}
