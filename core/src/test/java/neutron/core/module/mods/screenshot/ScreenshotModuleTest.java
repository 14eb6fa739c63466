package neutron.core.module.mods.screenshot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;

import neutron.bridge.Bridge;
import neutron.core.module.Module;
import neutron.core.module.ModuleManager;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.StringSetting;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScreenshotModuleTest {
    @TempDir Path dir;

    @AfterEach
    void unbind() {
        Bridge.bindScreenshots(null);
    }

    @Test
    void the189ScreenshotGoesToTheChosenFolderUnderAFreeName() throws Exception {
        ModuleManager modules = new ModuleManager(null);
        ScreenshotModule.register(modules, null, true);
        Module module = modules.definition("Screenshot");
        File vanilla = dir.resolve("screenshots").resolve("2026-12-16_13.00.00.png").toFile();
        assertEquals(vanilla, Bridge.screenshotFile(vanilla));

        ((BoolSetting) module.getSetting("Copy to Clipboard")).set(false);
        ((StringSetting) module.getSetting("Folder")).set(dir.resolve("shots").toString());
        module.setEnabled(true);
        File first = Bridge.screenshotFile(vanilla);
        assertEquals(dir.resolve("shots").resolve("2026-12-16_13.00.00.png").toFile(), first);
        first.createNewFile();
        Bridge.screenshotFinished();
        assertEquals(dir.resolve("shots").resolve("2026-12-16_13.00.00_2.png").toFile(), Bridge.screenshotFile(vanilla));
    }
}
