/*
 * Restores module state, keybinds, settings and menu layout from a preferences file, and writes
 * them back. A successful load keeps the parsed root map as a live document: every later save
 * refreshes it in place with updateDocument and hands the same map to a DocumentWriter. Keybinds
 * go through readBinding and writeBinding, which remember the value read for each owner so
 * StoredBinding can store the new value relative to it. Any failed load sets loadFailed, which
 * blocks saves so the file is not overwritten with defaults. While a profile switch is in
 * progress, switchingProfile makes saving do nothing.
 */
package neutron.core.module.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import neutron.core.module.Module;
import neutron.core.module.ModuleDescriptor;
import neutron.core.module.ModuleManager;
import neutron.core.module.hud.HudOverlayModule;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.Setting;
import neutron.core.portable.menu.ModuleFilters;
import neutron.core.portable.menu.PreviewRotation;
import neutron.core.portable.ui.InterfaceScale;
import neutron.core.ui.hud.PingText;
import neutron.core.ui.theme.MenuStyle;

/**
 * Persists module state, settings, keybinds, GUI offsets, filters, styling, and interface scale.
 *
 * <p>GUI layout keys are {@code x}, {@code y}, {@code width}, and {@code height}. They hold
 * {@code -1} until a menu position or size has been established. The menu and HUD-editor
 * activation keys are stored as {@code menuKey} and {@code hudEditorKey}.</p>
 */
public final class Config {
    /**
     * Mutable menu state that apply fills from the "gui" section and updateDocument writes back;
     * fields left untouched by a load keep their defaults.
     */
    public static final class GuiState {
        public static final int DEFAULT_MENU_KEY = 54;

        public final MenuStyle style = new MenuStyle();

        public final ModuleFilters filters = new ModuleFilters();

        public final InterfaceScale interfaceScale = new InterfaceScale();

        public float x = -1f;

        public float y = -1f;

        public float width = -1f;

        public float height = -1f;

        /**
         * Passed through PreviewRotation.normalize both when read and when written.
         */
        public float wardrobeYaw;

        /**
         * May stay null when no string category was stored; it is saved as an empty string in that
         * case.
         */
        public String category;

        /**
         * Scroll offsets fall back to 0 rather than -1 when a stored or current value is out of
         * range.
         */
        public float listScroll;

        public float paneScroll;

        public String search = "";

        public int menuKey = DEFAULT_MENU_KEY;

        /**
         * Defaults to 0; unlike menuKey it has no zero check here.
         */
        public int hudEditorKey;

        /**
         * A zero key never matches, so setting menuKey to 0 means no key opens the menu, even when
         * the caller passes 0.
         */
        public boolean isMenuKey(int key) {
            return key != 0 && key == this.menuKey;
        }
    }

    /**
     * Stored absolute and normalized, so diagnostics and NamedProfiles always see the same path
     * for the file.
     */
    private final Path file;

    /**
     * Binding value read at load, keyed by its owner: a Module, a KeybindSetting, or the strings
     * "menuKey" and "hudEditorKey". writeBinding passes it to StoredBinding as the initial value.
     */
    private final Map<Object, Integer> initialBindings = new LinkedHashMap<Object, Integer>();

    /**
     * Setting keys that a HUD module's legacy layout produced; updateDocument strips them from the
     * module's settings before the module writes its layout again.
     */
    private final Map<Module, Set<String>> legacyPositionKeys = new LinkedHashMap<Module, Set<String>>();

    /**
     * Parsed root map, shared with the writer and changed in place; null until a load succeeds or
     * queue starts from an empty file.
     */
    private Map<String, Object> document;

    /**
     * Starts false, so a Config that was never loaded can still save through queue; load sets it
     * true until every step has succeeded.
     */
    private boolean loadFailed;

    /**
     * Set only through the profile runtime's switching callback.
     */
    private boolean switchingProfile;

    private DocumentWriter writer;

    /**
     * Uses the legacy file location under the default root.
     */
    public Config() {
        this(ConfigPaths.legacy(ConfigPaths.defaultRoot()));
    }

    public Config(Path file) {
        this.file = file.toAbsolutePath().normalize();
    }

    public Path file() {
        return this.file;
    }

    /**
     * Pending writes are flushed first; if that flush fails, the method returns before any state
     * is reset, so the earlier document and writer stay usable.
     */
    public void load(final ModuleManager modules, final GuiState gui) {
        if (this.writer != null) {
            try {
                this.writer.flush();
            } catch (IOException e) {
                ConfigDiagnostics.failure("finish the previous save before reloading", this.file, e);
                return;
            }
        }
        // Marked failed before anything else, so every early return or exception below leaves
        // saving blocked.
        this.loadFailed = true;
        this.document = null;
        this.writer = null;
        this.initialBindings.clear();
        this.legacyPositionKeys.clear();
        Map<String, Object> root;
        try {
            root = ConfigDocument.loadPreferences(this.file);
        } catch (IOException e) {
            // An unreadable file is logged and returns with loadFailed still true and no document.
            ConfigDiagnostics.failure("read settings from", this.file, e);
            return;
        }
        try {
            // Values are applied first, then written back into the same root so missing keys gain
            // current values before runtime defaults are recorded and the writer is built.
            apply(root, modules, gui);
            updateDocument(root, modules, gui);
            ConfigDocument.rememberRuntimeDefaults(root);
            this.document = root;
            this.writer = ConfigDocument.writer(this.file, root);
            this.loadFailed = false;
        } catch (IOException | RuntimeException | LinkageError failure) {
            try {
                // Raw bytes are kept aside so a file that parsed but could not be applied is not
                // lost; a failure to copy them is attached to the main error.
                ConfigDocument.preserveOriginal(this.file, Files.readAllBytes(this.file));
            } catch (IOException backup) {
                failure.addSuppressed(backup);
            }
            ConfigDiagnostics.failure("restore settings from", this.file, failure);
        }
    }

    /**
     * Keys of the wrong type are ignored and the current value kept, so a partly damaged section
     * still restores what it can.
     */
    private void apply(Map<String, Object> root, final ModuleManager modules, final GuiState gui) {
        Object modulesObj = root.get("modules");
        if (modulesObj instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> modulesMap = (Map<String, Object>) modulesObj;

            for (final Module module : modules.definitions()) {
                // Session-only modules are never read from the file, matching updateDocument,
                // which removes their entries.
                if (module.isSessionOnly()) {
                    continue;
                }
                restoreModule(module, modulesMap);
            }
        }

        Object guiObj = root.get("gui");
        if (guiObj instanceof Map && gui != null) {
            @SuppressWarnings("unchecked")
            Map<String, Object> guiMap = (Map<String, Object>) guiObj;
            gui.filters.load(guiMap);
            gui.interfaceScale.load(guiMap);
            gui.style.reopenModuleSettings.fromJson(guiMap.get("reopenModuleSettings"));
            if (guiMap.get("style") instanceof Map) {
                Map<?, ?> styleMap = (Map<?, ?>) guiMap.get("style");
                gui.style.restorePreset(styleMap.get("preset"), styleMap.get("base"));
                for (Setting<?> setting : gui.style.settings) {
                    setting.fromJson(styleMap.get(setting.getName()));
                }
            }
            // guiOffset turns NaN, infinity or anything beyond ±1,000,000 into -1, the value that
            // stands for no saved position.
            if (guiMap.get("x") instanceof Number) {
                gui.x = guiOffset(((Number) guiMap.get("x")).floatValue(), -1f);
            }
            if (guiMap.get("y") instanceof Number) {
                gui.y = guiOffset(((Number) guiMap.get("y")).floatValue(), -1f);
            }
            if (guiMap.get("width") instanceof Number) {
                gui.width = guiOffset(((Number) guiMap.get("width")).floatValue(), -1f);
            }
            if (guiMap.get("height") instanceof Number) {
                gui.height = guiOffset(((Number) guiMap.get("height")).floatValue(), -1f);
            }
            if (guiMap.get("wardrobeYaw") instanceof Number) {
                gui.wardrobeYaw = PreviewRotation.normalize(((Number) guiMap.get("wardrobeYaw")).floatValue());
            }
            if (guiMap.get("category") instanceof String) {
                gui.category = (String) guiMap.get("category");
            }
            if (guiMap.get("listScroll") instanceof Number) {
                gui.listScroll = guiOffset(((Number) guiMap.get("listScroll")).floatValue(), 0f);
            }
            if (guiMap.get("paneScroll") instanceof Number) {
                gui.paneScroll = guiOffset(((Number) guiMap.get("paneScroll")).floatValue(), 0f);
            }
            // The binding owner is the string key itself, so the same key is used again by
            // writeBinding.
            gui.menuKey = readBinding("menuKey", guiMap, "menuKey", gui.menuKey);
            gui.hudEditorKey = readBinding("hudEditorKey", guiMap, "hudEditorKey",
                    gui.hudEditorKey);
            if (guiMap.get("search") instanceof String) {
                gui.search = (String) guiMap.get("search");
            }
        }
    }

    /**
     * Does nothing before a successful load; if the document has no "modules" map, section returns
     * an empty one and nothing is restored.
     */
    public void restoreModule(Module module) {
        if (this.document != null) {
            restoreModule(module, section(this.document, "modules"));
        }
    }

    /**
     * Once these entries are gone, the next writeBinding for this module or its keybind settings
     * uses the current value as the initial one.
     */
    public void forgetModule(Module module) {
        this.initialBindings.remove(module);
        this.legacyPositionKeys.remove(module);
        for (Setting<?> setting : module.getSettings()) {
            this.initialBindings.remove(setting);
        }
    }

    private void restoreModule(Module module, Map<String, Object> modulesMap) {
        Object moduleObj = modulesMap.get(module.getName());
        if (!(moduleObj instanceof Map)) {
            return;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> moduleMap = (Map<String, Object>) moduleObj;

        restoreModuleValues(module, moduleMap, false);
    }

    /**
     * Handles both normal loads (switching false) and profile restores (switching true); the order
     * is keybind, settings, HUD layout, then the enabled state last.
     */
    private void restoreModuleValues(Module module, Map<String, Object> moduleMap, boolean switching) {
        if (module == null || moduleMap == null) {
            return;
        }

        Object enabled = moduleMap.get("enabled");
        Object settings = moduleMap.get("settings");

        // Only a present key is read, so a module entry without "keybind" leaves the current
        // binding and records no initial value.
        if (moduleMap.containsKey("keybind")) {
            module.setKeybind(readBinding(module, moduleMap, "keybind",
                    module.getKeybind()));
        }

        if (settings instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> settingsMap = (Map<String, Object>) settings;

            // Runs before the setting loop, so the loop reads whatever keys the migration leaves
            // in the map.
            if ("Ping".equals(module.getName())) {
                PingText.migrate(settingsMap);
            }

            for (Setting<?> setting : module.getSettings()) {
                // Settings missing from the map keep their current values.
                if (settingsMap.containsKey(setting.getName())) {
                    if (setting instanceof KeybindSetting) {
                        neutron.core.module.settings.KeybindSetting keybind =
                                (neutron.core.module.settings.KeybindSetting) setting;
                        int loaded = readBinding(keybind, settingsMap,
                                keybind.getName(), keybind.get());
                        // set is called only when the stored value differs, e.g. 0 stored and 0
                        // current makes no call.
                        if (loaded != keybind.get()) {
                            keybind.set(loaded);
                        }
                    } else {
                        setting.fromJson(settingsMap.get(setting.getName()));
                    }
                }
            }

            if (module instanceof neutron.core.module.hud.HudOverlayModule) {
                neutron.core.module.hud.HudOverlayModule overlay =
                        (neutron.core.module.hud.HudOverlayModule) module;
                // The module's pending layout after the legacy load lists the keys that the legacy
                // format occupied.
                overlay.loadLegacyLayout(settingsMap);
                Map<String, Object> pending = new LinkedHashMap<String, Object>();
                overlay.savePendingLayout(pending);
                // Keys are kept from a local map, so the set does not change with the document.
                this.legacyPositionKeys.put(module, pending.keySet());
            }
        }

        if (enabled instanceof Boolean) {
            // Profile restores go through applyEnabledPreference instead of setEnabled.
            if (switching) {
                module.applyEnabledPreference((Boolean) enabled);
            } else {
                module.setEnabled((Boolean) enabled);
            }
        }
    }

    /**
     * The runtime callbacks close over this Config, so profile operations share its document,
     * writer and switching flag.
     */
    public NamedProfiles profiles(
            Path profileDirectory,
            final ModuleManager modules,
            final GuiState gui) {
        return new NamedProfiles(profileDirectory, "1.8.9", this.file,
                new NamedProfiles.Runtime() {
                    @Override
                    public List<Map<String, Object>> catalog() {
                        // Describes every non-session module from getModules, not definitions.
                        List<Map<String, Object>> catalog =
                                new ArrayList<Map<String, Object>>();
                        for (Module module : modules.getModules()) {
                            if (!module.isSessionOnly()) {
                                catalog.add(ModuleDescriptor.describe(module));
                            }
                        }
                        return catalog;
                    }

                    @Override
                    public Map<String, Object> current() throws IOException {
                        // Returns the live document after refreshing it, not a copy; the same
                        // check as saving refuses when the load failed.
                        if (loadFailed || document == null) {
                            throw new IOException("Current preferences could not be loaded");
                        }
                        updateDocument(document, modules, gui);
                        return document;
                    }

                    @Override
                    public void switching(boolean active) {
                        switchingProfile = active;
                    }

                    @Override
                    public void flush() throws IOException {
                        if (writer == null) {
                            throw new IOException("Current preferences could not be loaded");
                        }
                        writer.flush();
                    }

                    @Override
                    public Runnable rollback(String moduleName, Map<String, Object> previous) {
                        // The keybind and every keybind setting are captured now, before the
                        // profile is applied, so the returned action can put them back first and
                        // then restore the previous values.
                        Module module = modules.get(moduleName);
                        int binding = module.getKeybind();
                        Map<KeybindSetting, Integer> settings =
                                new LinkedHashMap<KeybindSetting, Integer>();
                        for (Setting<?> setting : module.getSettings()) {
                            if (setting instanceof KeybindSetting) {
                                settings.put((KeybindSetting) setting,
                                        ((KeybindSetting) setting).get());
                            }
                        }
                        return () -> {
                            module.setKeybind(binding);
                            settings.forEach(Setting::set);
                            restore(moduleName, previous);
                        };
                    }

                    @Override
                    public void restore(String moduleName, Map<String, Object> values) {
                        restoreModuleValues(modules.get(moduleName), values, true);
                    }
                });
    }

    /**
     * Example: 250.5 is kept, 2,000,000 or NaN returns the fallback.
     */
    private static float guiOffset(float value, float fallback) {
        return Float.isFinite(value) && Math.abs(value) <= 1_000_000f ? value : fallback;
    }

    /**
     * StoredBinding decodes the entry, using fallback when needed, and the result is recorded as
     * this owner's initial value.
     */
    private int readBinding(Object key, Map<String, Object> map, String name,
            int fallback) {
        StoredBinding binding = new StoredBinding(map, name, fallback);
        this.initialBindings.put(key, Integer.valueOf(binding.value()));
        return binding.value();
    }

    /**
     * With no recorded initial value, the value being written serves as its own initial value.
     */
    private void writeBinding(Object key, Map<String, Object> map, String name,
            int value) {
        int initial = this.initialBindings.getOrDefault(key, Integer.valueOf(value)).intValue();
        map.put(name, new StoredBinding(map, name, initial).persist(value));
    }

    /**
     * A newly made map is not attached to the parent; callers put it back themselves once they
     * have filled it.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> section(Map<String, Object> parent, String key) {
        Object existing = parent.get(key);
        return existing instanceof Map ? (Map<String, Object>) existing : new LinkedHashMap<String, Object>();
    }

    /**
     * Same as saveNow with the result ignored.
     */
    public void save(final ModuleManager modules, final GuiState gui) {
        saveNow(modules, gui);
    }

    public boolean saveNow(final ModuleManager modules, final GuiState gui) {
        // Reports success without writing while a profile switch is in progress.
        if (this.switchingProfile) {
            return true;
        }
        if (this.loadFailed) {
            ConfigDiagnostics.log("Skipped save to " + this.file + " after the failed load");
            return false;
        }
        try {
            // A forced request followed by flush, so the data is written before this returns.
            queue(modules, gui, true);
            this.writer.flush();
            ConfigDiagnostics.log("Flushed settings to " + this.file);
            return true;
        } catch (IOException | RuntimeException | LinkageError e) {
            ConfigDiagnostics.failure("save", this.file, e);
            return false;
        }
    }

    /** Required shutdown flush that refuses to lose prior valid settings after a failed load. */
    public void finish(final ModuleManager modules, final GuiState gui) {
        // After a failed load this returns without saving or throwing, leaving the earlier file
        // untouched.
        if (!this.loadFailed && !saveNow(modules, gui)) {
            throw new IllegalStateException("Preferences could not be flushed. Retry detach.");
        }
    }

    /**
     * Queues a non-forced write and does not flush; failures are only logged.
     */
    public void requestSave(final ModuleManager modules, final GuiState gui) {
        if (this.loadFailed) {
            return;
        }
        try {
            queue(modules, gui, false);
        } catch (IOException | RuntimeException | LinkageError e) {
            ConfigDiagnostics.failure("queue settings for", this.file, e);
        }
    }

    private void queue(final ModuleManager modules, final GuiState gui, boolean force) throws IOException {
        if (this.switchingProfile) {
            return;
        }
        // Without a document, saving may only start from an empty file; a file that has data but
        // was never loaded is refused rather than overwritten.
        if (this.document == null) {
            Map<String, Object> loaded = ConfigDocument.loadPreferences(this.file);
            if (!loaded.isEmpty()) {
                throw new IOException("Existing preferences must be loaded before saving");
            }
            this.document = loaded;
            this.writer = ConfigDocument.writer(this.file, this.document);
        }
        updateDocument(this.document, modules, gui);
        this.writer.request(this.document, force);
    }

    /**
     * Only modules from definitions are touched, so entries for other names stay in the document
     * unchanged.
     */
    private void updateDocument(Map<String, Object> root, final ModuleManager modules, final GuiState gui) {
        Map<String, Object> modulesMap = section(root, "modules");

        for (final Module module : modules.definitions()) {
            if (module.isSessionOnly()) {
                // Session-only modules have their stored entry removed.
                modulesMap.remove(module.getName());
                continue;
            }
            Map<String, Object> moduleMap = section(modulesMap,
                    module.getName());
            // Writes the configured preference from isConfiguredEnabled.
            moduleMap.put("enabled", module.isConfiguredEnabled());

            writeBinding(module, moduleMap, "keybind", module.getKeybind());

            Map<String, Object> settingsMap = section(moduleMap, "settings");

            Set<String> oldPosition = this.legacyPositionKeys.get(module);
            // Legacy layout keys are removed before settings and layout are written, so the layout
            // is saved only in its current form.
            if (oldPosition != null) {
                settingsMap.keySet().removeAll(oldPosition);
            }

            for (Setting<?> setting : module.getSettings()) {
                // Keybind settings go through writeBinding so they are stored relative to the
                // value read at load.
                if (setting instanceof KeybindSetting) {
                    neutron.core.module.settings.KeybindSetting keybind =
                            (neutron.core.module.settings.KeybindSetting) setting;
                    writeBinding(keybind, settingsMap, keybind.getName(), keybind.get());
                    continue;
                }
                settingsMap.put(setting.getName(), setting.toJson());
            }

            // The layout is written after the plain settings, so its keys overwrite any settings
            // with the same names.
            if (module instanceof neutron.core.module.hud.HudOverlayModule) {
                ((neutron.core.module.hud.HudOverlayModule) module).savePendingLayout(settingsMap);
            }

            moduleMap.put("settings", settingsMap);
            modulesMap.put(module.getName(), moduleMap);
        }

        root.put("modules", modulesMap);

        if (gui != null) {
            Map<String, Object> guiMap = section(root, "gui");
            gui.filters.save(guiMap);
            gui.interfaceScale.save(guiMap);
            Map<String, Object> styleMap = section(guiMap, "style");
            styleMap.put("preset", gui.style.preset());
            styleMap.put("base", gui.style.base());
            for (Setting<?> setting : gui.style.settings) {
                styleMap.put(setting.getName(), setting.toJson());
            }
            guiMap.put("style", styleMap);
            guiMap.put("reopenModuleSettings",
                    gui.style.reopenModuleSettings.get());
            // Out-of-range values are saved as the fallback, matching how apply reads them.
            guiMap.put("x", Double.valueOf(guiOffset(gui.x, -1f)));
            guiMap.put("y", Double.valueOf(guiOffset(gui.y, -1f)));
            guiMap.put("width", Double.valueOf(guiOffset(gui.width, -1f)));
            guiMap.put("height", Double.valueOf(guiOffset(gui.height, -1f)));
            guiMap.put("wardrobeYaw",
                    Double.valueOf(PreviewRotation.normalize(gui.wardrobeYaw)));
            // Null category and search are saved as empty strings.
            guiMap.put("category", gui.category == null ? "" : gui.category);
            guiMap.put("listScroll", Double.valueOf(guiOffset(gui.listScroll, 0f)));
            guiMap.put("paneScroll", Double.valueOf(guiOffset(gui.paneScroll, 0f)));
            guiMap.put("search", gui.search == null ? "" : gui.search);
            writeBinding("menuKey", guiMap, "menuKey", gui.menuKey);
            writeBinding("hudEditorKey", guiMap, "hudEditorKey", gui.hudEditorKey);
            root.put("gui", guiMap);
        }

    }

}
