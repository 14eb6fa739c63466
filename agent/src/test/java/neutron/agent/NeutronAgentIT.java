package neutron.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in game with the agent jar, as the README's start command does. */
class NeutronAgentIT {
    @TempDir Path config;

    @Test
    void startReachesTheReleaseFactoryAndTheGameRunsOn() throws Exception {
        Path game = Paths.get(Class.forName("net.minecraft.client.Minecraft").getProtectionDomain()
                .getCodeSource().getLocation().toURI());
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:" + System.getProperty("neutron.agent.jar") + "=" + config.resolve("config.json"),
                "-cp", game.toString(), "net.minecraft.client.main.Main", "6")
                .redirectErrorStream(true).start();
        String log = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertTrue(log.contains("[neutron] Minecraft 1.21.11, loader vanilla, names official, client "
                + "net.minecraft.client.Minecraft, factory neutron.adapter.mc12111.Mc12111Factory"), log);
        assertTrue(log.contains("[neutron] Could not start neutron.adapter.mc12111.Mc12111Factory: "
                + "neutron.spi.UnresolvedSymbolException: Unresolved symbol net/minecraft/client/Minecraft"), log);
        assertTrue(log.contains("Stand-in game stopped"), log);
        assertEquals(0, process.exitValue(), log);
    }
}
