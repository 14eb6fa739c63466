package neutron.core.module.mods.mumblelink;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.lang.reflect.Proxy;
import java.nio.file.Path;

import neutron.core.game.Game189;
import neutron.core.game.GameAccess;
import neutron.core.game.GameAccessImpl;
import neutron.core.mapping.Mappings;
import neutron.spi.port.G2mMumblePose;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MumbleLinkModuleTest {
    @TempDir Path dir;

    private ByteBuffer tick(MumbleLinkModule module, Path link) throws Exception {
        module.setEnabled(true);
        module.onTick();
        return ByteBuffer.wrap(Files.readAllBytes(link)).order(ByteOrder.nativeOrder());
    }

    @Test
    void the189PlayersEyesAndFacingAreWrittenInMumblesLayout() throws Exception {
        Path link = Files.write(dir.resolve("MumbleLink.1000"), new byte[LinkedMemory.SIZE]);
        Game189.Minecraft client = new Game189.Minecraft();
        client.theWorld = new Game189.World();
        client.thePlayer = new Game189.Player();
        client.session = new Game189.Session(new Game189.Profile(java.util.UUID.randomUUID(), "Steve"), "token", "mojang");
        client.thePlayer.posX = 10;
        client.thePlayer.posY = 64;
        client.thePlayer.rotationYaw = 90;
        ByteBuffer memory = tick(new MumbleLinkModule(new GameAccessImpl(client, Mappings.MCP, bytes -> null), null, link), link);
        assertEquals(2, memory.getInt(0));
        assertEquals(1, memory.getInt(4));
        assertEquals(10F, memory.getFloat(8));
        assertEquals(65.62F, memory.getFloat(12), 1e-4);
        // Yaw 90 faces west.
        assertEquals(-1F, memory.getFloat(20), 1e-6);
        assertEquals('M', memory.getInt(44));
        assertEquals('S', memory.getInt(1104));
    }

    @Test
    void theModernPortsPosesAndServerAreWritten() throws Exception {
        Path link = Files.write(dir.resolve("MumbleLink.1000"), new byte[LinkedMemory.SIZE]);
        G2mMumblePose.Pose avatar = new G2mMumblePose.Pose(1, 2, 3, 0, 0, 1, 0, 1, 0);
        G2mMumblePose.Pose camera = new G2mMumblePose.Pose(4, 5, 6, 1, 0, 0, 0, 1, 0);
        GameAccess named = (GameAccess) Proxy.newProxyInstance(GameAccess.class.getClassLoader(),
                new Class<?>[] {GameAccess.class}, (proxy, method, args) -> "Alex");
        ByteBuffer memory = tick(new MumbleLinkModule(named, new G2mMumblePose() {
            @Override public Pose avatar() { return avatar; }
            @Override public Pose camera() { return camera; }
            @Override public String remoteAddress() { return "play.example"; }
        }, link), link);
        assertEquals(3F, memory.getFloat(16));
        assertEquals(4F, memory.getFloat(1068));
        assertEquals(12, memory.getInt(2128));
        assertEquals('p', memory.get(2132));
        assertEquals('A', memory.getInt(1104));
    }
}
