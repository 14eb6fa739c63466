/*
 * Screenshot: new screenshots go to the folder the module names (empty keeps the game's), and each
 * one written can be copied to the system clipboard. The copy is held by a separate process,
 * neutron.adapter.common.events.ScreenshotClipboardHelper, started from the same code source as
 * this class once ScreenshotAccess.Policy.saved reports the file; a newer copy or disabling ends
 * the previous helper by closing its standard input. On 1.8.9 the game's timestamped file is moved
 * into the folder the same way (Bridge.screenshotFile) and the file is copied once saveScreenshot
 * has written it.
 */
package neutron.core.module.mods.screenshot;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import neutron.bridge.Bridge;
import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.ModuleManager;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.StringSetting;
import neutron.spi.port.ScreenshotAccess;

/** Screenshot folder and clipboard copy. */
public final class ScreenshotModule extends Module {
    private static final String HELPER = "neutron.adapter.common.events.ScreenshotClipboardHelper";

    private final StringSetting folder = register(new StringSetting("Folder", "", 260));
    private final BoolSetting copy = register(new BoolSetting("Copy to Clipboard", true));
    private final ScreenshotAccess port;
    private final ScreenshotAccess.Policy policy = new ScreenshotAccess.Policy() {
        @Override public File directory() {
            return folder.get().trim().isEmpty() ? null : new File(folder.get().trim());
        }

        @Override public void saved(File file, boolean hudHidden) {
            if (copy.isOn()) copy(file);
        }
    };
    private Process holder;
    /** 1.8.9: the file the screenshot being saved was given. */
    private File pending;

    public ScreenshotModule(GameAccess game, ScreenshotAccess port) {
        super(game, "Screenshot", "Saves screenshots to a folder of your choice and copies them.", Category.MISC);
        this.port = port;
    }

    /** 1.8.9: registers where the screenshot helper is patched, and binds it to Bridge. */
    public static void register(ModuleManager modules, GameAccess game, boolean patched) {
        if (!patched) {
            modules.reject("Screenshot", "Screenshots are not patched");
            return;
        }
        ScreenshotModule module = new ScreenshotModule(game, null);
        modules.register(module);
        Bridge.bindScreenshots(module.new Saving());
    }

    @Override protected void onEnable() {
        if (port != null) port.policy(policy);
    }

    @Override protected void onDisable() {
        if (port != null) port.policy(null);
        release();
    }

    /** Bridge's side on 1.8.9. */
    final class Saving implements Bridge.ScreenshotTarget {
        /** The game's name in the module's folder, with _2, _3 and so on while that name is taken. */
        @Override public synchronized File file(File vanilla) {
            File folder = isEnabled() ? policy.directory() : null;
            pending = vanilla;
            if (folder == null) return vanilla;
            folder.mkdirs();
            String name = vanilla.getName();
            String base = name.endsWith(".png") ? name.substring(0, name.length() - 4) : name;
            File target = new File(folder, base + ".png");
            for (int i = 2; target.exists(); i++) target = new File(folder, base + "_" + i + ".png");
            return pending = target;
        }

        /** Written files are handed on; a failed save leaves none. */
        @Override public synchronized void finished() {
            File written = pending;
            pending = null;
            if (isEnabled() && written != null && written.isFile()) policy.saved(written, false);
        }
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
