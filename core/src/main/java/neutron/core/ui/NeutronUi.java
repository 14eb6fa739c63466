/*
 * Bridges a game-version entrypoint to the mod's modules, settings and menu: the constructor
 * builds the modules, loads config and registers control keys, then the tick, key, render and
 * mouse callbacks route into the modules and the click GUI. The renderer is created lazily on the
 * first draw, with at most two attempts, and freed in dispose. Mouse coordinates arrive in scaled
 * GUI units and are multiplied by ratios set while the click GUI renders, so clicks and scrolls
 * are ignored until one menu frame has drawn. State changes request a Config save, and dispose
 * sets a flag that makes most callbacks return early.
 */
package neutron.core.ui;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import neutron.core.game.ControlKey;
import neutron.core.game.GameAccess;
import neutron.core.module.Module;
import neutron.core.module.ModuleManager;
import neutron.core.module.ModuleRegistry;
import neutron.core.module.config.Config;
import neutron.core.module.config.ConfigPaths;
import neutron.core.module.config.DocumentFiles;
import neutron.core.module.config.NamedProfiles;
import neutron.core.module.hud.HudOverlayModule;
import neutron.core.module.hud.PackageHud;
import neutron.core.module.mods.emotes.EmoteWheel;
import neutron.core.module.mods.menublur.MenuBlurModule;
import neutron.core.module.mods.emotes.EmotesModule;
import neutron.core.module.mods.font.FontModule;
import neutron.core.module.mods.replayview.ReplayViewerModule;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.packages.HudPackage;
import neutron.core.packages.OfficialPackages;
import neutron.core.packages.PackageFolder;
import neutron.core.ui.anim.AnimState;
import neutron.core.ui.clickgui.ClickGui;
import neutron.core.ui.render.FontRenderer;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.Theme;

import org.lwjgl.opengl.GL11;

/**
 * The in-game UI: owns the modules, configuration, click GUI, renderer and control keys.
 */
public class NeutronUi implements InGameUi {
    protected final GameAccess game;
    private final ModuleManager modules;
    private final Config config;
    private final FontModule font;
    private final ClickGui clickGui;
    private final EmotesModule emotes;
    private final ControlKey menuKey;
    /**
     * Non-null only while the replay viewer's package is installed; registerControls rebuilds it
     * whenever that changes.
     */
    private ControlKey replayCenterKey;
    private final ReplayViewerModule replayViewer;
    /**
     * Null until registerControls finishes and during re-registration in refreshOfficialPackages;
     * while it is null, onKeyPressed opens the menu itself.
     */
    private GameAccess.Controls controls;
    private final Theme theme = new Theme();
    /**
     * Framebuffer pixels per scaled GUI unit, refreshed every click-GUI frame; a 1920-wide
     * framebuffer over a 960-wide scaled size gives 2, so mouse x 100 maps to pixel 200.
     */
    private float mouseScaleX = 1f;
    private float mouseScaleY = 1f;
    private final AnimState anims = new AnimState();
    /**
     * Once this many initialisations have failed, ensureRenderer stops trying and every later draw
     * is skipped.
     */
    private static final int MAX_RENDERER_ATTEMPTS = 2;
    private int rendererAttempts;
    /**
     * The most recent initialisation failure, rethrown by menuRenderer.
     */
    private Throwable rendererFailure;
    private Renderer renderer;
    /**
     * Set on the first click-GUI frame and cleared on close; it gates onOpen, mouse input and the
     * close check in onTick.
     */
    private boolean clickGuiWasOpen;
    /**
     * Set by the click GUI's close callback and handled only after the current frame has finished
     * drawing.
     */
    private boolean closeClickGui;
    private final OfficialPackages officialPackages = new OfficialPackages();
    private final PackageFolder packageFolder = new PackageFolder();
    private boolean disposed;
    private int checkpointTicks;
    private boolean loggedClickGuiDiag;

    public NeutronUi(GameAccess game) {
        this(game, new Config(), modules -> {});
    }

    public NeutronUi(GameAccess game, Consumer<ModuleManager> registerExtraModules) {
        this(game, new Config(), registerExtraModules);
    }

    public NeutronUi(GameAccess game, Config config) {
        this(game, config, modules -> {});
    }

    /**
     * Order matters: the font module is bound first so game text can ask for its family, and
     * packages are reconciled before extra modules register. Config is loaded into the GUI before
     * profiles, state and control keys read from it. If any step throws, packages, controls and
     * modules are unwound before the failure is rethrown.
     */
    public NeutronUi(GameAccess game, Config config, Consumer<ModuleManager> registerExtraModules) {
        this.game = game;
        this.modules = ModuleRegistry.create(game, theme);
        this.font = (FontModule) modules.definition("Font");
        game.textFamily(font::selectedFamily);
        try {
            modules.reconcileOfficialPackages(officialPackages.installed());
            registerExtraModules.accept(modules);
            this.emotes = (EmotesModule) modules.definition("Emotes");
            this.config = config;
            this.clickGui = new ClickGui(modules, () -> closeClickGui = true);
            clickGui.setSaveListener(() -> config.requestSave(modules, clickGui.gui));
            clickGui.setManualSaveListener(this::saveSettings);
            config.load(modules, clickGui.gui);
            clickGui.setProfiles(config.profiles(NamedProfiles.launcherRoot(), modules, clickGui.gui));
            clickGui.applyState();
            // The getter and setter use the GUI setting directly, so a rebind made in the game's
            // controls changes clickGui.gui.menuKey and logs when the key becomes 0.
            this.menuKey = new ControlKey("Open Neutron Menu", 54,
                    () -> clickGui.gui.menuKey, v -> {
                        clickGui.gui.menuKey = v;
                        logIfMenuUnbound();
                    });
            Module viewer = modules.definition("Replay Viewer");
            // The module may be absent or of another type, so later uses are guarded by a null
            // check or by replayCenterKey being set.
            this.replayViewer = viewer instanceof ReplayViewerModule ? (ReplayViewerModule) viewer : null;
            if (replayViewer != null)
                replayViewer.setMenuPreferences(clickGui.gui.style,
                        () -> config.requestSave(modules, clickGui.gui));
            logIfMenuUnbound();
            registerControls();
            packageFolder.start();
        } catch (RuntimeException | Error failure) {
            officialPackages.close();
            // controls is assigned only at the end of registerControls, so it is removed only if
            // registration completed.
            if (controls != null) controls.remove();
            modules.disableAll();
            throw failure;
        }
    }

    /**
     * Unknown names and calls after dispose are ignored; a real toggle schedules a save.
     */
    @Override public void toggleModule(String name) {
        Module module = modules.get(name);
        if (disposed || module == null) return;
        module.toggle();
        config.requestSave(modules, clickGui.gui);
    }

    public ModuleManager getModuleManager() {
        return modules;
    }

    public ClickGui getClickGui() {
        return clickGui;
    }

    /** The menu's palette, for a renderer drawn beside the menu's own. */
    public Theme theme() {
        return theme;
    }

    /**
     * Unlike the render callbacks, which just skip a frame, this rethrows the stored
     * initialisation failure, or throws IllegalStateException when none was recorded.
     */
    public Renderer menuRenderer() {
        if (!ensureRenderer()) {
            if (rendererFailure instanceof Error) throw (Error) rendererFailure;
            if (rendererFailure instanceof RuntimeException) throw (RuntimeException) rendererFailure;
            throw new IllegalStateException("UI is disposed");
        }
        return renderer;
    }

    /**
     * Never creates the renderer, so it returns null before the first draw and after dispose.
     */
    public FontRenderer tabPingFont() {
        return renderer == null ? null : renderer.value;
    }

    /**
     * init may throw; ensureRenderer catches and records that. Where the game lends a canvas for
     * the frame, the renderer draws on the canvases it lends.
     */
    Renderer initialiseRenderer() {
        Renderer candidate = game.canvas() != null ? new Renderer(theme, game::canvas)
                : new Renderer(theme, game.gameText());
        candidate.init();
        return candidate;
    }

    /**
     * Each attempt is counted, and a failure is stored and retried on the next call until two
     * attempts are spent. Thread death and virtual-machine errors other than OutOfMemoryError are
     * rethrown at once, while other failures are swallowed so the frame is skipped. On success the
     * selected font family is pushed on every call, so a new font choice shows on the next frame.
     */
    private boolean ensureRenderer() {
        if (renderer == null && !disposed && rendererAttempts < MAX_RENDERER_ATTEMPTS) {
            rendererAttempts++;
            try {
                renderer = initialiseRenderer();
                rendererFailure = null;
            } catch (RuntimeException | Error failure) {
                rendererFailure = failure;
                if (failure instanceof ThreadDeath
                        || failure instanceof VirtualMachineError
                        && !(failure instanceof OutOfMemoryError)) throw failure;
                // Logged only once, on the final attempt.
                if (rendererAttempts == MAX_RENDERER_ATTEMPTS)
                    diag("Renderer initialisation failed after " +
                            rendererAttempts + " attempts: " + failure);
            }
        }
        if (renderer == null) return false;
        renderer.textFamily(font.selectedFamily());
        return true;
    }

    @Override public void onTick() {
        if (disposed) return;
        clickGui.tickProfiles();
        refreshOfficialPackages(officialPackages.installed());
        // Notices that the menu stopped being open since its last frame and runs the close
        // handling; onClickGuiClosed clears the flag, so this fires once per close.
        if (clickGuiWasOpen && !game.isClickGuiOpen()) onClickGuiClosed();
        game.updateServerPing();
        if (controls != null) {
            if (controls.sync()) config.requestSave(modules, clickGui.gui);
            // Every queued press is drained, even while the key is unbound or another screen is
            // open, so stale presses cannot open the menu later.
            while (controls.consumePress(menuKey))
                if (clickGui.gui.menuKey != 0 && !game.isScreenOpen())
                    game.openClickGui();
            if (replayCenterKey != null)
                while (controls.consumePress(replayCenterKey))
                    if (replayCenterKey.configuredCode() != 0 && !game.isScreenOpen())
                        replayViewer.openReplayCenter();
        }
        // Package folder changes are applied on the tick, adding or updating package HUDs and
        // dropping removed ones.
        packageFolder.applyChanges(this::installPackage, this::removePackage);
        modules.onTick();
        // Checkpoint: a save is requested every 600 ticks, whether or not anything changed.
        if (++checkpointTicks >= 600) {
            checkpointTicks = 0;
            config.requestSave(modules, clickGui.gui);
        }
    }

    /**
     * The menu key opens the menu here only when no controls are registered, since otherwise
     * onTick's press queue handles it; either way the key goes no further. The HUD editor key
     * opens the menu and then the editor, provided the menu really opened. Any other key goes to
     * the modules, and a save is requested if they report a change.
     */
    @Override public void onKeyPressed(int keyCode) {
        if (disposed) return;
        if (clickGui.gui.isMenuKey(keyCode)) {
            if (controls == null && !game.isScreenOpen()) game.openClickGui();
            return;
        }
        if (keyCode != 0 && keyCode == clickGui.gui.hudEditorKey
                && !game.isScreenOpen()) {
            game.openClickGui();
            if (game.isClickGuiOpen()) clickGui.openHudEditor(false);
            return;
        }
        if (modules.dispatchKeyPressed(keyCode)) config.requestSave(modules, clickGui.gui);
    }

    /**
     * Uses the game's current framebuffer size rather than the arguments, and skips frames where
     * either side is zero or negative; it also skips while the HUD is being edited.
     */
    @Override public void renderHud(int fbWidth, int fbHeight, float partialTicks) {
        if (disposed || !game.isInWorld() || clickGui.isEditingHud()) return;
        if (!ensureRenderer()) return;
        int[] framebuffer = game.framebufferSize();
        if (framebuffer[0] <= 0 || framebuffer[1] <= 0) return;
        renderer.begin(framebuffer[0], framebuffer[1]);
        // end runs even when a module throws, so begin and end always pair up.
        try {
            modules.onRenderHud(renderer, framebuffer[0], framebuffer[1], partialTicks);
        } finally {
            renderer.end();
        }
        // Layout migrations reported by overlays during drawing are saved once the frame is done.
        saveLayoutMigrations();
    }

    @Override public void renderClickGui(int mouseX, int mouseY, int fbWidth, int fbHeight, float partialTicks) {
        if (disposed) return;
        if (!ensureRenderer()) return;
        int[] framebuffer = game.framebufferSize();
        int[] scaled = game.scaledSize();
        if (framebuffer[0] <= 0 || framebuffer[1] <= 0 || scaled[0] <= 0 || scaled[1] <= 0) return;
        // Mouse arrives in scaled GUI units; this maps it to framebuffer pixels.
        mouseScaleX = (float) framebuffer[0] / scaled[0];
        mouseScaleY = (float) framebuffer[1] / scaled[1];
        // While the emote wheel is open it replaces the menu: only the wheel is drawn, and onOpen,
        // the diagnostic line and clickGuiWasOpen are left untouched.
        if (emotes != null && emotes.wheelOpen()) {
            renderer.begin(framebuffer[0], framebuffer[1]);
            try {
                EmoteWheel.draw(renderer, mouseX * mouseScaleX, mouseY * mouseScaleY,
                        framebuffer[0], framebuffer[1]);
            } finally {
                renderer.end();
            }
            return;
        }
        // Logs sizes, GUI scale and GL details on the first menu frame of the session only.
        if (!loggedClickGuiDiag) {
            loggedClickGuiDiag = true;
            diag("clickgui first frame: framebuffer=" + framebuffer[0] + "x" + framebuffer[1]
                    + " scaled=" + scaled[0] + "x" + scaled[1] + " guiScale="
                    + game.guiScale() + " GL=" + (game.canvas() != null ? "game canvas" : safeGlString()
                    + " glErr=" + GL11.glGetError()));
        }
        // The first frame after opening calls onOpen; from then on mouse input is accepted.
        if (!clickGuiWasOpen) {
            clickGui.onOpen();
            clickGuiWasOpen = true;
        }
        Module blur = modules.get("Menu Blur");
        if (blur instanceof MenuBlurModule) ((MenuBlurModule) blur).behindClickGui();
        renderer.begin(framebuffer[0], framebuffer[1]);
        try {
            clickGui.render(renderer, anims, mouseX * mouseScaleX, mouseY * mouseScaleY,
                    framebuffer[0], framebuffer[1], game.guiScale(), partialTicks);
        } finally {
            renderer.end();
        }
        if (clickGui.isEditingHud()) saveLayoutMigrations();
        // The close requested during this frame happens only now, after end has run.
        if (closeClickGui) {
            closeClickGui = false;
            game.closeScreen();
        }
    }

    @Override public void mouseClicked(int mouseX, int mouseY, int button) {
        if (disposed) return;
        if (emotes != null && emotes.wheelOpen()) {
            int[] framebuffer = game.framebufferSize();
            int[] scaled = game.scaledSize();
            if (scaled[0] <= 0 || scaled[1] <= 0) return;
            // Scales from the current sizes rather than the stored ratios; only a left click
            // (button 0) hit-tests the wheel, and other buttons pass null to choose.
            emotes.choose(button == 0 ? EmoteWheel.hit(mouseX * (float) framebuffer[0] / scaled[0],
                    mouseY * (float) framebuffer[1] / scaled[1], framebuffer[0], framebuffer[1]) : null);
            return;
        }
        if (!clickGuiWasOpen) return; // ignore clicks until the menu has rendered once
        clickGui.mouseClicked(mouseX * mouseScaleX, mouseY * mouseScaleY, button);
    }

    @Override public void mouseReleased(int mouseX, int mouseY, int button) {
        // Releases are forwarded even before the first menu frame.
        if (emotes != null && emotes.wheelOpen()) return;
        if (disposed) return;
        clickGui.mouseReleased(mouseX * mouseScaleX, mouseY * mouseScaleY, button);
    }

    @Override public void mouseScrolled(int mouseX, int mouseY, int amount) {
        if (disposed) return;
        if (!clickGuiWasOpen) return; // like mouseClicked: ignore until the menu has rendered once
        clickGui.mouseScrolled(mouseX * mouseScaleX, mouseY * mouseScaleY, amount);
    }

    @Override public boolean keyTyped(char typedChar, int keyCode) {
        if (disposed) return false;
        // With the wheel open, key code 1 passes null to choose, and no key reaches the menu.
        if (emotes != null && emotes.wheelOpen()) {
            if (keyCode == 1) emotes.choose(null);
            return false;
        }
        // A true result from the click GUI closes the screen and marks the key as handled.
        if (clickGui.keyTyped(typedChar, keyCode)) {
            game.closeScreen();
            return true;
        }
        return false;
    }

    @Override public void onClickGuiClosed() {
        // When the emote wheel was the open screen, only the wheel is told and the menu state is
        // left alone.
        if (emotes != null && emotes.wheelOpen()) {
            emotes.wheelClosed();
            return;
        }
        clickGuiWasOpen = false;
        clickGui.onClose();
        // Writes with save rather than requestSave, so closing the menu stores settings at once.
        config.save(modules, clickGui.gui);
    }

    /**
     * Serves as the manual save listener; returns false after dispose or when saveNow reports
     * failure.
     */
    public boolean saveSettings() {
        return !disposed && config.saveNow(modules, clickGui.gui);
    }

    /** Releases the wardrobe preview so it is rebuilt after a resource reload. */
    @Override public void onResourceReload() {
        clickGui.releaseWardrobePreview();
    }

    /**
     * Controls are synced and profiles finished before config.finish, so last-moment rebinds are
     * included in the final write; only then are packages, ping and controls released. The
     * disposed flag is set before modules are disabled and the renderer freed, and the early
     * return makes repeated calls do nothing.
     */
    @Override public void dispose() {
        if (disposed) return;
        if (controls != null) controls.sync();
        clickGui.finishProfiles();
        config.finish(modules, clickGui.gui);
        officialPackages.close();
        packageFolder.close();
        game.stopServerPing();
        if (controls != null) controls.remove();
        disposed = true;
        modules.disableAll();
        clickGui.releaseWardrobePreview();
        if (renderer != null) {
            renderer.dispose();
            renderer = null;
        }
    }

    /**
     * Builds the list from scratch: always the menu key, Zoom's Hold Key when that module exists,
     * and the replay center key only while its package is installed. Callers must remove the
     * previous controls handle first.
     */
    private void registerControls() {
        List<ControlKey> keys = new ArrayList<>();
        keys.add(menuKey);
        Module zoom = modules.get("Zoom");
        if (zoom != null) {
            KeybindSetting hold = (KeybindSetting) zoom.getSetting("Hold Key");
            keys.add(new ControlKey("Zoom", hold.defaultKey(), hold::get, hold::set));
        }
        replayCenterKey = null;
        if (replayViewer != null && replayViewer.isPackageInstalled()) {
            KeybindSetting center = replayViewer.openCenterKey;
            replayCenterKey = new ControlKey("Open Replay Center", center.defaultKey(),
                    center::get, center::set);
            keys.add(replayCenterKey);
        }
        controls = game.registerControls(keys.toArray(new ControlKey[0]));
    }

    /** Reconciles the official-package modules to the installed set. */
    void refreshOfficialPackages(Set<String> next) {
        // Returns early unless the installed set differs, so most ticks do nothing here.
        if (!modules.officialPackagesChanged(next)) return;
        Module priorZoom = modules.get("Zoom");
        boolean hadReplayKey = replayCenterKey != null;
        modules.reconcileOfficialPackages(next);
        clickGui.packagesChanged();
        // Controls are rebuilt only when the Zoom instance changed or the replay key no longer
        // matches the package state; pending rebinds are synced and saved before the old handle is
        // removed.
        if (priorZoom != modules.get("Zoom") || hadReplayKey
                != (replayViewer != null && replayViewer.isPackageInstalled())) {
            if (controls != null) {
                if (controls.sync()) config.requestSave(modules, clickGui.gui);
                controls.remove();
                controls = null;
            }
            registerControls();
        }
    }

    /** Drops a package HUD module. */
    private void removePackage(String id) {
        Module old = modules.get(id);
        // Only package HUDs are dropped; a built-in module with the same id stays.
        if (!(old instanceof PackageHud)) return;
        config.requestSave(modules, clickGui.gui); // current in-memory state, before the drop
        clickGui.packageRemoved(old);
        modules.unregister(old);
        // Runs after unregistering, so the module's stored settings are dropped once it is gone
        // from the manager.
        config.forgetModule(old);
    }

    /** Adds a package HUD with its restored settings, or updates an existing one in place. */
    private void installPackage(HudPackage spec) {
        // An id held by a non-package module is left alone; a new HUD gets its saved settings
        // before it is registered.
        Module module = modules.get(spec.id);
        if (module instanceof PackageHud) ((PackageHud) module).update(spec);
        else if (module == null) {
            PackageHud added = new PackageHud(game, spec);
            config.restoreModule(added);
            modules.register(added);
        }
    }

    private void logIfMenuUnbound() {
        if (clickGui.gui.menuKey == 0)
            diag("Open Neutron Menu is unbound. Assign a key in Options > Controls > Neutron.");
    }

    /**
     * Uses a non-short-circuit OR so every overlay's migration flag is consumed, with one save
     * covering them all.
     */
    private void saveLayoutMigrations() {
        boolean changed = false;
        for (Module module : modules.getModules())
            if (module instanceof HudOverlayModule)
                changed |= ((HudOverlayModule) module).consumeLayoutMigration();
        if (changed) config.requestSave(modules, clickGui.gui);
    }

    /**
     * Catches Throwable so the first-frame diagnostic line can still be built.
     */
    private static String safeGlString() {
        try {
            return GL11.glGetString(GL11.GL_VERSION)
                    + " / " + GL11.glGetString(GL11.GL_RENDERER);
        } catch (Throwable t) {
            return "unavailable (" + t + ")";
        }
    }

    /**
     * Prints to standard output and appends a timestamped line to neutron.log under the default
     * config root, creating the directory; any failure writing the file is ignored, so logging
     * never throws.
     */
    private static void diag(String message) {
        String line = "[Neutron] [ui] " + message;
        System.out.println(line);
        try {
            Path dir = ConfigPaths.defaultRoot();
            DocumentFiles.ensureDirectory(dir);
            Files.write(dir.resolve("neutron.log"),
                    (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + line + "\n")
                            .getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Throwable ignored) {
        }
    }
}
