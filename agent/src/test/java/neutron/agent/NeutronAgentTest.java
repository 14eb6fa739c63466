package neutron.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import neutron.adapter.mc1214.Mc1214Factory;
import neutron.adapter.symbols.TableNameResolver;
import neutron.shaded.asm.ClassWriter;
import neutron.shaded.asm.Opcodes;
import neutron.spi.UnresolvedSymbolException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NeutronAgentTest {
    @TempDir Path jar;

    /** A game class loader over a folder, which also sees empty classes of the given names. */
    private static final class GameLoader extends URLClassLoader {
        private final Set<String> visible;

        GameLoader(Path root, String... visible) throws IOException {
            super(new URL[] {root.toUri().toURL()}, null);
            this.visible = Set.of(visible);
        }

        @Override protected Class<?> findClass(String name) throws ClassNotFoundException {
            if (!visible.contains(name)) return super.findClass(name);
            ClassWriter writer = new ClassWriter(0);
            writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, name.replace('.', '/'), null, "java/lang/Object", null);
            byte[] bytes = writer.toByteArray();
            return defineClass(name, bytes, 0, bytes.length);
        }
    }

    private Class<?> client(String release, String... loaderClasses) throws Exception {
        if (release != null) Files.writeString(jar.resolve("version.json"), "{\"id\": \"" + release + "\"}");
        String[] visible = new String[loaderClasses.length + 1];
        visible[0] = NeutronAgent.CLIENT_CLASSES[0];
        System.arraycopy(loaderClasses, 0, visible, 1, loaderClasses.length);
        return Class.forName(visible[0], false, new GameLoader(jar, visible));
    }

    @Test
    void releaseIsTheVersionIdAndWithoutOneIs189() throws Exception {
        assertEquals("1.8.9", NeutronAgent.release(client(null).getClassLoader()));
        assertEquals("26.1.2", NeutronAgent.release(client("26.1.2").getClassLoader()));
    }

    @Test
    void loaderIsToldByTheClassesTheGameSees() throws Exception {
        assertEquals("quilt", NeutronAgent.loader("1.21.4", client("1.21.4",
                "org.quiltmc.loader.api.QuiltLoader", "net.fabricmc.loader.api.FabricLoader"), new Class<?>[0]));
        assertEquals("fabric", NeutronAgent.loader("1.21.4",
                client("1.21.4", "net.fabricmc.loader.api.FabricLoader"), new Class<?>[0]));
        assertEquals("neoforge", NeutronAgent.loader("1.21.4",
                client("1.21.4", "net.neoforged.fml.loading.FMLLoader"), new Class<?>[0]));
        assertEquals("forge", NeutronAgent.loader("1.20.1",
                client("1.20.1", "net.minecraftforge.fml.loading.FMLLoader"), new Class<?>[0]));
        assertEquals("vanilla", NeutronAgent.loader("1.21.11", client("1.21.11"), new Class<?>[0]));
    }

    @Test
    void legacyForgeIsToldByItsLoadedMarkerClasses() throws Exception {
        Class<?> client = client(null, "net.minecraftforge.fml.common.Loader");
        Class<?> marker = Class.forName("net.minecraftforge.fml.common.Loader", false, client.getClassLoader());
        assertEquals("forge", NeutronAgent.loader("1.8.9", client, new Class<?>[] {marker}));
    }

    @Test
    void the189ClientCountsUnderItsMappedNameOnlyWhereTheGameIs189() throws Exception {
        assertTrue(NeutronAgent.isClient(Class.forName("ave", false, new GameLoader(jar, "ave"))));
        Files.writeString(jar.resolve("version.json"), "{\"id\": \"1.21.4\"}");
        assertFalse(NeutronAgent.isClient(Class.forName("ave", false, new GameLoader(jar, "ave"))));
    }

    @Test
    void namespaceFollowsLoaderAndRelease() {
        assertEquals("srg", NeutronAgent.namespace("1.20.1", "forge"));
        assertEquals("intermediary", NeutronAgent.namespace("1.21.4", "fabric"));
        assertEquals("named", NeutronAgent.namespace("26.1", "quilt"));
        assertEquals("named", NeutronAgent.namespace("1.21.4", "neoforge"));
        assertEquals("official", NeutronAgent.namespace("1.21.11", "vanilla"));
        assertEquals("named", NeutronAgent.namespace("26.2", "vanilla"));
    }

    @Test
    void eachReleaseHasItsFactory() {
        assertEquals("neutron.adapter.legacy189.LegacyFactory", NeutronAgent.factory("1.8.9"));
        assertEquals("neutron.adapter.mc261.Mc261Factory", NeutronAgent.factory("26.1.2"));
        assertEquals("neutron.adapter.mc262.Mc262Factory", NeutronAgent.factory("26.3"));
        assertNull(NeutronAgent.factory("1.21.5"));
    }

    /** The 1.21.4 client with the members its Game binds first, and no instance until its constructor has run. */
    public static final class Client {
        static volatile Client instance;
        public Object player, level, screen;

        public static Object getInstance() { return instance; }
        public Object getWindow() { return this; }
        public int getFps() { return 0; }
        public double getGuiScale() { return 1; }
        public int getWidth() { return 0; }
        public int getHeight() { return 0; }
        public int getGuiScaledWidth() { return 0; }
        public int getGuiScaledHeight() { return 0; }
        public boolean hasSingleplayerServer() { return false; }
    }

    @Test
    void aModernStartOpensTheFactoryOnceTheClientInstanceExists() throws Exception {
        String owner = Client.class.getName().replace('.', '/');
        Map<String, String[]> table = new HashMap<>(Map.of("net/minecraft/client/Minecraft", new String[] {owner}));
        """
                net/minecraft/client/Minecraft#getInstance()Lnet/minecraft/client/Minecraft;
                net/minecraft/client/Minecraft#player
                net/minecraft/client/Minecraft#level
                net/minecraft/client/Minecraft#screen
                net/minecraft/client/Minecraft#getFps()I
                net/minecraft/client/Minecraft#getWindow()Lcom/mojang/blaze3d/platform/Window;
                net/minecraft/client/Minecraft#hasSingleplayerServer()Z
                com/mojang/blaze3d/platform/Window#getGuiScale()D
                com/mojang/blaze3d/platform/Window#getWidth()I
                com/mojang/blaze3d/platform/Window#getHeight()I
                com/mojang/blaze3d/platform/Window#getGuiScaledWidth()I
                com/mojang/blaze3d/platform/Window#getGuiScaledHeight()I
                """.lines().forEach(symbol -> table.put(symbol, new String[] {owner, symbol.replaceAll(".*#|\\(.*", ""),
                        symbol.contains("(") ? symbol.substring(symbol.indexOf('(')).replaceAll("L[^;]+;", "Ljava/lang/Object;") : "Ljava/lang/Object;"}));
        Thread constructor = new Thread(() -> {
            try { Thread.sleep(300); } catch (InterruptedException stopped) { return; }
            Client.instance = new Client();
        });
        constructor.start();
        // Once the instance is there the Game goes on to bind the client's event loop, which this table lacks.
        UnresolvedSymbolException past = assertThrows(UnresolvedSymbolException.class, () -> NeutronAgent.open(new Mc1214Factory(),
                new NeutronAgent.AgentHost("1.21.4", "vanilla", "official", Client.class, null, jar.toFile()),
                new TableNameResolver("1.21.4", "official", table)));
        assertTrue(past.getMessage().contains("BlockableEventLoop#isSameThread"), past.getMessage());
    }
}
