package neutron.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import neutron.shaded.asm.ClassWriter;
import neutron.shaded.asm.Opcodes;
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
}
