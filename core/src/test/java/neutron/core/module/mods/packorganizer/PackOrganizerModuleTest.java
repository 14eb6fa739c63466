package neutron.core.module.mods.packorganizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import neutron.bridge.Bridge;
import neutron.core.game.Game189;
import neutron.core.game.GameAccessImpl;
import neutron.core.mapping.Mappings;
import neutron.core.module.ModuleManager;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ModeSetting;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackOrganizerModuleTest {
    /** The 1.8.9 pack screen's shape, as the test mappings name it. */
    public static class PackList {}

    public static class Available extends PackList {}

    public static class RepoEntry {
        final String name;
        final File resourcePackFile;

        RepoEntry(String name, File file) { this.name = name; this.resourcePackFile = file; }

        public String getResourcePackName() { return name; }
    }

    public static class Found {
        final RepoEntry entry;
        final int format;

        Found(RepoEntry entry, int format) { this.entry = entry; this.format = format; }

        public RepoEntry getEntry() { return entry; }
        public int getPackFormat() { return format; }
    }

    @TempDir Path dir;

    @AfterEach
    void unbind() {
        Bridge.bindPacks(null);
    }

    private Found pack(String name, long modified, int format) throws Exception {
        File file = Files.createFile(dir.resolve(name + ".zip")).toFile();
        file.setLastModified(modified);
        return new Found(new RepoEntry(name, file), format);
    }

    @Test
    void the189AvailablePacksShowInTheChosenOrder() throws Exception {
        GameAccessImpl game = new GameAccessImpl(new Game189.Minecraft(), Mappings.MCP, bytes -> null);
        ModuleManager modules = new ModuleManager(game);
        PackOrganizerModule.register(modules, game, true);
        Found old = pack("\u00A7bZebra", 1_000_000L, 1), fresh = pack("apple", 3_000_000L, 1), legacy = pack("Mango", 2_000_000L, 2);
        List<Found> entries = List.of(old, fresh, legacy);
        assertSame(entries, Bridge.packList(entries, new Available()));

        PackOrganizerModule module = (PackOrganizerModule) modules.definition("Pack Organizer");
        module.setEnabled(true);
        ((ModeSetting) module.getSetting("Sort")).set("Name");
        assertEquals(List.of(fresh, legacy, old), Bridge.packList(entries, new Available()));
        ((ModeSetting) module.getSetting("Sort")).set("Recent");
        ((BoolSetting) module.getSetting("Show Incompatible")).set(false);
        assertEquals(List.of(fresh, old), Bridge.packList(entries, new Available()));
        // The selected packs keep the game's order.
        assertSame(entries, Bridge.packList(entries, new PackList()));
    }
}
