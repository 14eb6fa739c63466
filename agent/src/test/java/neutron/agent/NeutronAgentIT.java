package neutron.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import neutron.core.module.config.Json;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in games with the agent jar, as the README's start commands do. */
class NeutronAgentIT {
    @TempDir Path dir;

    private Process start(Path classPath) throws Exception {
        return new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + dir, "-javaagent:" + System.getProperty("neutron.agent.jar") + "=" + dir.resolve("config.json"),
                "-cp", classPath.toString(), "net.minecraft.client.main.Main", "6")
                .redirectErrorStream(true).start();
    }

    private static String finish(Process process, ByteArrayOutputStream out) throws Exception {
        process.getInputStream().transferTo(out);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        String log = out.toString(StandardCharsets.UTF_8);
        assertTrue(log.contains("Stand-in game stopped"), log);
        assertEquals(0, process.exitValue(), log);
        return log;
    }

    @Test
    void startReachesTheReleaseFactoryAndTheGameRunsOn() throws Exception {
        Path game = Paths.get(Class.forName("net.minecraft.client.Minecraft").getProtectionDomain()
                .getCodeSource().getLocation().toURI());
        String log = finish(start(game), new ByteArrayOutputStream());
        assertTrue(log.contains("[Neutron] Minecraft 1.21.11, loader vanilla, names official, client "
                + "net.minecraft.client.Minecraft, factory neutron.adapter.mc12111.Mc12111Factory"), log);
        assertTrue(log.contains("[Neutron] Could not start neutron.adapter.mc12111.Mc12111Factory: "
                + "neutron.spi.UnresolvedSymbolException: Unresolved symbol net/minecraft/client/Minecraft"), log);
    }

    /**
     * The 1.8.9 stand-in (no version.json, a name table for its own classes only) starts the legacy
     * core. A HUD package in the user's folder is taken in on a tick, so the config that the UI's
     * checkpoint writes while the game runs holds it.
     */
    @Test
    void the189StartBuildsTheCoreOverAPartialNameTable() throws Exception {
        Path packages = Files.createDirectories(dir.resolve(".neutron/packages/hud"));
        Files.writeString(packages.resolve("ticks.json"), "{\"id\": \"Ticked\", \"text\": \"{fps}\"}");
        Path config = dir.resolve("config.json");
        Process process = start(Paths.get(System.getProperty("neutron.game189.jar")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            try {
                process.getInputStream().transferTo(out);
            } catch (IOException closed) {
                // The game has stopped.
            }
        });
        reader.start();
        boolean stopped;
        while (!(stopped = out.toString(StandardCharsets.UTF_8).contains("Stand-in game stopped"))
                && !Files.exists(config) && process.isAlive()) Thread.sleep(20);
        assertFalse(stopped, "The config was written only when the game stopped");
        assertTrue(Files.readString(config).contains("\"Ticked\""));
        reader.join();
        String log = finish(process, out);
        assertTrue(log.contains("[Neutron] Minecraft 1.8.9, loader vanilla, names official, client "
                + "net.minecraft.client.Minecraft, factory neutron.adapter.legacy189.LegacyFactory"), log);
        assertTrue(log.contains("[Neutron] Started neutron.adapter.legacy189.LegacyFactory"), log);

        Set<Object> names = new HashSet<>();
        try (InputStream in = NeutronAgentIT.class.getResourceAsStream("/neutron/catalog/modules.json")) {
            for (Object entry : (List<?>) Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)))
                names.add(((Map<?, ?>) entry).get("name"));
        }
        String written = Files.readString(config);
        Map<?, ?> modules = (Map<?, ?>) ((Map<?, ?>) Json.parse(written)).get("modules");
        for (Object name : modules.keySet()) assertTrue(names.contains(name) || name.equals("Ticked"), name.toString());

        Path manifest;
        try (Stream<Path> files = Files.walk(dir.resolve("runtime"))) {
            manifest = files.filter(file -> file.endsWith("final-modules.json")).findFirst().orElseThrow();
        }
        Map<String, Map<?, ?>> listed = new HashMap<>();
        for (Object entry : (List<?>) ((Map<?, ?>) Json.parse(Files.readString(manifest))).get("modules"))
            listed.put((String) ((Map<?, ?>) entry).get("name"), (Map<?, ?>) entry);
        assertEquals(names, listed.keySet());
        assertEquals(true, listed.get("Cosmetics").get("available"));
        assertEquals(false, listed.get("Chat").get("available"));
        assertEquals("The chat GUI is not patched", listed.get("Chat").get("reason"));
        for (Map<?, ?> entry : listed.values())
            assertTrue(entry.get("available").equals(true) || entry.get("reason") instanceof String, entry.toString());
    }
}
