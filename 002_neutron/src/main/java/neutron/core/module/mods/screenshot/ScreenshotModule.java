/*
 * Screenshot: new screenshots go to the folder the module names (empty keeps the game's), and each
 * one written can be copied to the system clipboard. The copy is held by a separate process,
 * neutron.adapter.common.events.ScreenshotClipboardHelper, started from the same code source as
 * this class once ScreenshotAccess.Policy.saved reports the file; a newer copy or disabling ends
 * the previous helper by closing its standard input.
 */
package neutron.core.module.mods.screenshot;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.StringSetting;
import neutron.spi.port.ScreenshotAccess;

/** Screenshot folder and clipboard copy. */
public final class ScreenshotModule extends Module {
    private static final String HELPER = "neutron.adapter.common.events.ScreenshotClipboardHelper";

    private final StringSetting folder = register(new StringSetting("Folder", "", 260));
    private final BoolSetting copy = register(new BoolSetting("Copy to Clipboard", true));
    private final ScreenshotAccess port;
    private Process holder;

    public ScreenshotModule(GameAccess game, ScreenshotAccess port) {
        super(game, "Screenshot", "Saves screenshots to a folder of your choice and copies them.", Category.MISC);
        this.port = port;
    }

    @Override protected void onEnable() {
        port.policy(new ScreenshotAccess.Policy() {
            @Override public File directory() {
                return folder.get().trim().isEmpty() ? null : new File(folder.get().trim());
            }

            @Override public void saved(File file, boolean hudHidden) {
                if (copy.isOn()) copy(file);
            }
        });
    }

    @Override protected void onDisable() {
        port.policy(null);
        release();
    }

    /** Starts the helper that holds file on the clipboard, ending the one before. */
    void copy(File file) {
        release();
        try {
            Path java = Paths.get(System.getProperty("java.home"), "bin", "java");
            String classPath = Paths.get(ScreenshotModule.class.getProtectionDomain().getCodeSource()
                    .getLocation().toURI()).toString();
            holder = new ProcessBuilder(java.toString(), "-cp", classPath, HELPER, file.getAbsolutePath())
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
        } catch (IOException | java.net.URISyntaxException | RuntimeException failure) {
            System.out.println("[Neutron] Could not copy the screenshot: " + failure);
        }
    }

    private void release() {
        Process previous = holder;
        holder = null;
        if (previous == null) return;
        try {
            previous.getOutputStream().close();
        } catch (IOException ignored) {
        }
    }
}
