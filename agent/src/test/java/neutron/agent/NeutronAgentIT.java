package neutron.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in game with the agent jar, as the README's start command does. */
class NeutronAgentIT {
    @TempDir Path dir;

    private String run(Path classPath) throws Exception {
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:" + System.getProperty("neutron.agent.jar") + "=" + dir.resolve("config.json"),
                "-cp", classPath.toString(), "net.minecraft.client.main.Main", "6")
                .redirectErrorStream(true).start();
        String log = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertTrue(log.contains("Stand-in game stopped"), log);
        assertEquals(0, process.exitValue(), log);
        return log;
    }

    @Test
    void startReachesTheReleaseFactoryAndTheGameRunsOn() throws Exception {
        Path game = Paths.get(Class.forName("net.minecraft.client.Minecraft").getProtectionDomain()
                .getCodeSource().getLocation().toURI());
        String log = run(game);
        assertTrue(log.contains("[neutron] Minecraft 1.21.11, loader vanilla, names official, client "
                + "net.minecraft.client.Minecraft, factory neutron.adapter.mc12111.Mc12111Factory"), log);
        assertTrue(log.contains("[neutron] Could not start neutron.adapter.mc12111.Mc12111Factory: "
                + "neutron.spi.UnresolvedSymbolException: Unresolved symbol net/minecraft/client/Minecraft"), log);

        // Without version.json the same game is 1.8.9, which starts through the legacy lifecycle.
        Path legacy = dir.resolve("legacy");
        try (FileSystem jar = FileSystems.newFileSystem(URI.create("jar:" + game.toUri()), Map.of())) {
            for (String type : new String[] {"net/minecraft/client/Minecraft.class", "net/minecraft/client/main/Main.class"}) {
                Files.createDirectories(legacy.resolve(type).getParent());
                Files.copy(jar.getPath(type), legacy.resolve(type));
            }
        }
        log = run(legacy);
        assertTrue(log.contains("[neutron] Minecraft 1.8.9, loader vanilla, names official, client "
                + "net.minecraft.client.Minecraft, factory neutron.adapter.legacy189.LegacyFactory"), log);
        assertTrue(log.contains("[neutron] Could not start neutron.adapter.legacy189.LegacyFactory: "
                + "neutron.spi.UnresolvedSymbolException: Unresolved symbol MINECRAFT"), log);
    }
}
