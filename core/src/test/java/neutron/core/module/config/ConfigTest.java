package neutron.core.module.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import neutron.core.module.ModuleManager;
import neutron.core.module.SampleModule;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {
    @TempDir Path dir;

    private static ModuleManager modules(SampleModule module) {
        ModuleManager manager = new ModuleManager(null);
        manager.register(module);
        return manager;
    }

    @Test
    void settingsChangedAreSavedAndLoadedBack() {
        Path file = dir.resolve("config.json");
        SampleModule sample = new SampleModule("Sample");
        ModuleManager manager = modules(sample);
        Config config = new Config(file);
        Config.GuiState gui = new Config.GuiState();
        config.load(manager, gui);

        sample.factor.set(7.3);
        sample.mode.cycle(1);
        sample.shadow.set(false);
        sample.setEnabled(true);
        sample.setKeybind(34);
        assertEquals(7.5, sample.factor.get(), "a number snaps to its step");
        config.requestSave(manager, gui);
        assertTrue(Files.exists(file), "a requested save writes the file");

        SampleModule restored = new SampleModule("Sample");
        new Config(file).load(modules(restored), new Config.GuiState());
        assertEquals(7.5, restored.factor.get());
        assertEquals("B", restored.mode.get());
        assertFalse(restored.shadow.get());
        assertTrue(restored.isEnabled());
        assertEquals(34, restored.getKeybind());
    }

    @Test
    void aDamagedFileIsNeitherLoadedNorOverwritten() throws Exception {
        Path file = dir.resolve("config.json");
        Files.writeString(file, "{not json");
        SampleModule sample = new SampleModule("Sample");
        ModuleManager manager = modules(sample);
        Config config = new Config(file);
        Config.GuiState gui = new Config.GuiState();
        config.load(manager, gui);
        sample.factor.set(9.0);

        assertFalse(config.saveNow(manager, gui));
        config.finish(manager, gui);
        assertEquals("{not json", Files.readString(file));
    }

    @Test
    void aFailedSaveIsNotWrittenOnceTheSettingsAreBackToWhatTheFileHolds() throws Exception {
        Path file = dir.resolve("config.json");
        SampleModule sample = new SampleModule("Sample");
        ModuleManager manager = modules(sample);
        Config config = new Config(file);
        Config.GuiState gui = new Config.GuiState();
        config.load(manager, gui);
        config.saveNow(manager, gui);
        String saved = Files.readString(file);
        double factor = sample.factor.get();

        Path held = Files.move(file, dir.resolve("held"));
        Files.createDirectories(file.resolve("blocked"));
        sample.factor.set(9.0);
        config.requestSave(manager, gui);
        Files.delete(file.resolve("blocked"));
        Files.delete(file);
        Files.move(held, file);

        sample.factor.set(factor);
        config.requestSave(manager, gui);
        assertEquals(saved, Files.readString(file));
    }

    @Test
    void unknownSettingsAndModulesAreKeptButNotApplied() throws Exception {
        Path file = dir.resolve("config.json");
        SampleModule sample = new SampleModule("Sample");
        ModuleManager manager = modules(sample);
        Config config = new Config(file);
        config.load(manager, new Config.GuiState());
        config.saveNow(manager, new Config.GuiState());
        String saved = Files.readString(file);
        Files.writeString(file, saved.replace("\"Factor\"", "\"Retired\""));

        SampleModule restored = new SampleModule("Sample");
        ModuleManager restoredManager = modules(restored);
        Config reloaded = new Config(file);
        reloaded.load(restoredManager, new Config.GuiState());
        assertEquals(2.0, restored.factor.get(), "the renamed setting leaves the default");
        assertTrue(reloaded.saveNow(restoredManager, new Config.GuiState()));
        assertTrue(Files.readString(file).contains("\"Retired\""), "the unknown setting stays in the file");
    }

    @Test
    void namedProfilesAreMadeSwitchedAndKept() throws Exception {
        Path file = dir.resolve("config.json");
        Path profilesDir = dir.resolve("profiles");
        SampleModule sample = new SampleModule("Sample");
        ModuleManager manager = modules(sample);
        Config config = new Config(file);
        Config.GuiState gui = new Config.GuiState();
        config.load(manager, gui);
        NamedProfiles profiles = config.profiles(profilesDir, manager, gui);

        sample.factor.set(1.0);
        profiles.save("PvP");
        sample.factor.set(8.0);
        profiles.save("Build");
        assertEquals(List.of("Build", "PvP"), profiles.names());
        assertEquals("Build", profiles.active());

        profiles.switchTo("PvP");
        assertEquals(1.0, sample.factor.get(), "switching applies the profile");

        SampleModule later = new SampleModule("Sample");
        ModuleManager laterManager = modules(later);
        Config laterConfig = new Config(file);
        Config.GuiState laterGui = new Config.GuiState();
        laterConfig.load(laterManager, laterGui);
        assertEquals("PvP", laterConfig.profiles(profilesDir, laterManager, laterGui).active());
        assertEquals(1.0, later.factor.get());
    }
}
