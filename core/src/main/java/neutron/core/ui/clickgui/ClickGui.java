/*
 * Runs the in-game module menu: it lays out a scalable, draggable, resizable window and draws
 * whichever page is active (module grid, module settings, interface style, video groups, wardrobe,
 * profiles or accounts). It also turns mouse, wheel and key events into changes to that window.
 * Each render call clears and rebuilds the `hits` list of clickable rectangles, and the next mouse
 * press is tested against that list, so drawing and input share one coordinate space. Window
 * position, size, category, search and grid scroll live in `gui` and are written back through
 * `persist` after each user change. Callers are expected to call `render` once per frame and
 * forward input between frames; `onOpen` and `onClose` bracket each showing.
 */
package neutron.core.ui.clickgui;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import neutron.core.cosmetics.CosmeticsModule;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.ModuleManager;
import neutron.core.module.config.Config;
import neutron.core.module.config.NamedProfiles;
import neutron.core.module.hud.HudOverlayModule;
import neutron.core.module.hud.HudPlacement;
import neutron.core.module.mods.replayview.ReplayViewerModule;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.Setting;
import neutron.core.module.settings.StringSetting;
import neutron.core.portable.accounts.AccountsPage;
import neutron.core.portable.accounts.GameAccounts;
import neutron.core.portable.cosmetics.LocalCosmeticStore;
import neutron.core.portable.menu.ClickGuiShell;
import neutron.core.portable.menu.DeveloperSettings;
import neutron.core.portable.menu.InterfacePage;
import neutron.core.portable.menu.MenuRail;
import neutron.core.portable.menu.MenuSetting;
import neutron.core.portable.menu.ModuleFilters;
import neutron.core.portable.menu.ModuleGrid;
import neutron.core.portable.menu.ModuleSearch;
import neutron.core.portable.menu.ModuleSearchView;
import neutron.core.portable.menu.PreviewRotation;
import neutron.core.portable.menu.ProfilesPage;
import neutron.core.portable.menu.SettingsPanel;
import neutron.core.portable.menu.VideoGroup;
import neutron.core.portable.menu.VideoPage;
import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.TextBuffer;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.core.ui.LegacyTextInput;
import neutron.core.ui.anim.AnimState;
import neutron.core.ui.hud.HudPreview;
import neutron.core.ui.render.FontRenderer;
import neutron.core.ui.render.MenuCanvas;
import neutron.core.ui.render.ModuleIcons;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.Theme;

import org.lwjgl.input.Keyboard;

/** Neutral owner for the ClickGUI shell, navigation, page coordination, and interaction state. */
public final class ClickGui {
    public static final int WIN_W = 780, WIN_H = 560, TITLE_H = 60, SIDE_W = 150, LIST_W = 240;
    /**
     * `PAD` is the inner margin used on every page. `gridColumns` uses `GAP` and `MIN_CARD_W` to
     * decide how many cards fit in a row.
     */
    private static final int PAD = 20, GAP = 9, MIN_CARD_W = 171, CLASSIC_GRID_GAP = 12, CLASSIC_MIN_CARD_W = 206;
    private static final int CLASSIC_CARD_H = 100, SWITCH_W = 36, SWITCH_H = 20, SEARCH_LIMIT = 128;
    private static final Category[] CATEGORIES = Category.values();
    /**
     * Filter entries shown both in the dropdown and on the rail, in this order: the null "all"
     * entry, one entry per category display name, then the Enabled and Favorites mode labels.
     */
    private static final List<String> CLASSIC_FILTERS = new ArrayList<String>();
    static {
        // A null entry stands for "All categories". `activeFilter` and `selectFilter` treat it as
        // "no category with mode ALL".
        CLASSIC_FILTERS.add(null);
        for (Category category : CATEGORIES) CLASSIC_FILTERS.add(category.display());
        CLASSIC_FILTERS.add(ModuleFilters.Mode.ENABLED.label);
        CLASSIC_FILTERS.add(ModuleFilters.Mode.FAVORITES.label);
    }

    private final ModuleManager modules;
    private final Runnable close;
    private final HudEditor hudEditor;
    private final HudDragLayer hudDrag;
    /**
     * Keyed by module identity so each module keeps its own set of collapsed setting groups for as
     * long as this object lives. `changeView` hands the same set back to the settings panel every
     * time that module is reopened.
     */
    private final Map<Module, Set<String>> collapsedSettings = new IdentityHashMap<Module, Set<String>>();
    /**
     * The settings panel persists through the same callback as every other control, so any edit it
     * makes updates the saved GUI state.
     */
    private final SettingsPanel settingsPanel = new SettingsPanel(null, this::persist);
    /**
     * Page flags. `changeView` resets all three, so at most one of these pages is open after any
     * navigation.
     */
    private boolean styleOpen, profilesOpen, accountsOpen;
    private ProfilesPage profiles = null;
    public void tickProfiles() { if (profiles != null) profiles.tick(); }
    public void finishProfiles() { if (profiles != null) profiles.finish(); }
    public void setProfiles(NamedProfiles store) { profiles = new ProfilesPage(store, null); }
    private boolean categoriesOpen;
    private VideoGroup videoGroup;
    private final AccountsPage accountsPage = new AccountsPage();
    public void accounts(GameAccounts accounts) { accountsPage.bind(accounts); }
    /**
     * Modules grouped for the video page. `refreshMenuLinks` rebuilds this map, and
     * `packagesChanged` drops `videoGroup` when its key is no longer present.
     */
    private Map<VideoGroup, List<Module>> videoModules = Collections.<VideoGroup, List<Module>>emptyMap();
    /**
     * Starts with only the interface link, so the rail has something to draw before `onOpen` first
     * refreshes the list.
     */
    private List<MenuRail.Link> menuLinks = Collections.singletonList(MenuRail.Link.INTERFACE);
    /**
     * Last framebuffer size seen by `render`. `resetMenuWindow` and preset changes use it to rerun
     * `layout` outside a frame.
     */
    private int framebufferWidth, framebufferHeight;
    /**
     * `returnToGui` decides whether leaving the HUD editor reopens this menu through `onOpen` or
     * ends the session.
     */
    private boolean editingHud, returnToGui;
    public final Config.GuiState gui = new Config.GuiState();
    private final ModuleCatalogSearch catalogSearch = new ModuleCatalogSearch();
    /**
     * Clickable rectangles from the most recent frame, in draw order. `mouseClicked` acts on the
     * first one that contains the pointer.
     */
    private final List<Hit> hits = new ArrayList<Hit>();
    /**
     * Caches HSV state per color setting, so dragging saturation to zero does not lose the hue. It
     * is rebuilt when the setting's RGB changes elsewhere.
     */
    private final Map<ColorSetting, ColorPicker> colorPickers = new IdentityHashMap<ColorSetting, ColorPicker>();
    /**
     * `gridScroll` belongs to the module grid only. Every other page shares `settingsScroll`,
     * which `changeView` resets to zero.
     */
    private final Scroll gridScroll = new Scroll(), settingsScroll = new Scroll();
    private Runnable saveListener;
    private final DeveloperSettings developer = new DeveloperSettings();

    /**
     * `screenWidth` and `screenHeight` are the framebuffer size divided by `uiScale`. They stay 0
     * until the first layout, and that zero is what `layout` and `persist` test for.
     */
    private float screenWidth, screenHeight, windowWidth, windowHeight;
    private boolean classicLayout;
    /**
     * `x` and `y` are in menu units, before `uiScale`. `centerX`/`centerY` are the pivot for the
     * open/close zoom. `bodyTop` and `bodyBottom` bound the scrolling region that `clippedHit` and
     * `inBody` clip against.
     */
    private float x, y, uiScale = 1, animationScale = 1, centerX, centerY, bodyTop, bodyBottom;
    private Category category;
    private final TextBuffer search = new TextBuffer("", SEARCH_LIMIT, false);
    private boolean searchFocused;
    /** Set by `caret` while a frame draws a text caret, cleared as each frame starts. */
    private float[] caret;
    private Module selected;
    private final WardrobeView wardrobe = new WardrobeView();
    private boolean wardrobeSettings;
    private boolean draggingWindow;
    private ClickGuiShell.Resize windowResize;
    private final PreviewRotation previewRotation = new PreviewRotation();
    /**
     * `pointerX` holds the unscaled x of the last press, used to start a wardrobe rotation.
     * `dragX`/`dragY` hold the pointer's offset from the window corner while the title bar is
     * dragged.
     */
    private float pointerX, dragX, dragY;
    /**
     * While this is set, every frame and the final release feed the pointer's x into the active
     * slider. Scrolling, other clicks and the zoom animation are held off until then.
     */
    private Slider draggingSlider;
    /**
     * A keybind setting waiting for its next key or mouse button. It is handled before most other
     * input in both `mouseClicked` and `keyTyped`.
     */
    private KeybindSetting capturingSettingKey;
    private TextField textField;
    /**
     * Open and close animations. Once `closing` is set, input is ignored, and `render` calls the
     * close callback when it finishes.
     */
    private AnimState.Timed opening, closing;

    /**
     * The HUD drag layer and the HUD editor receive the same `gui` state and persist callback, so
     * placements they change are saved with the rest of the menu state.
     */
    public ClickGui(ModuleManager modules, Runnable close) {
        this.modules = modules; this.close = close;
        this.hudDrag = new HudDragLayer(modules, gui, this::persist);
        this.hudEditor = new HudEditor(modules, gui, this::persist);
    }
    /** The wardrobe page's imports, which the Cosmetics module's wearables draw too. */
    public void localCosmetics(LocalCosmeticStore store) {
        wardrobe.localCosmetics(store);
        if (modules.definition("Cosmetics") instanceof CosmeticsModule cosmetics) cosmetics.localCosmetics(store);
    }
    public void setSaveListener(Runnable listener) { this.saveListener = listener; }
    /**
     * Runs `persist` before the supplied save, so the current window and page state is in `gui`
     * before that save reports success or failure.
     */
    public void setManualSaveListener(final BooleanSupplier listener) { developer.saver(() -> {
        persist(); return listener.getAsBoolean();
    }); }
    /** Applies loaded page state after settings and modules exist. */
    public void applyState() {
        // Must run after the config has been loaded into `gui`. It copies the saved category, grid
        // scroll (jumped, not animated) and search text into the live widgets, and a null saved
        // search becomes empty.
        category = Category.byName(gui.category);
        gridScroll.jump(gui.listScroll);
        search.reset(gui.search == null ? "" : gui.search);
    }
    /**
     * Multiplied by `uiScale`, so the result is in framebuffer pixels. That is the form `persist`
     * stores and `ClickGuiShell.initialPosition` receives back.
     */
    public float getWinX() { return x * uiScale; }
    public float getWinY() { return y * uiScale; }
    public void onOpen() {
        // Rebuilds the menu links in case modules or profiles changed while the menu was closed.
        // It also starts a 180 ms open animation and drops any leftover close animation and stale
        // hit areas.
        refreshMenuLinks();
        hits.clear(); closing = null; opening = new AnimState.Timed(180L, AnimState.OUT_CUBIC);
    }
    public boolean isEditingHud() { return editingHud; }
    public void openHudEditor(boolean returnToGui) {
        // Ends any settings-panel interaction and HUD drag first, so the editor starts with no
        // half-finished gesture. When it is opened from a HUD module's page, the editor is focused
        // on that module's placements.
        settingsPanel.clearInteraction(); hudDrag.finishDrag(); hudEditor.clear();
        if (returnToGui && selected instanceof HudOverlayModule)
            hudEditor.focus(((HudOverlayModule)selected).placements());
        this.returnToGui = returnToGui; editingHud = true;
    }
    public void onClose() {
        // Stops every drag, focus and animation so the next `onOpen` starts idle.
        hudDrag.finishDrag(); editingHud = false; hudEditor.clear();
        draggingWindow = false; windowResize = null; previewRotation.cancel(); closing = null; searchFocused = false;
        // With "reopen module settings" on, the selected module stays selected for next time and
        // only transient interaction is cleared. Otherwise the menu goes back to the module grid.
        if (selected != null && gui.style.reopenModuleSettings.isOn()) clearInteraction();
        else { videoGroup = null; changeView(null); }
        persist();
    }
    private void persist() {
        // Position is written only after a layout has set the screen size. Before that, x and y
        // are not yet derived from the screen, and writing them would overwrite the stored values.
        if (screenWidth > 0 && screenHeight > 0) { gui.x = getWinX(); gui.y = getWinY(); }
        // `paneScroll` is always saved as 0, so the settings pane reopens at its top. The grid
        // scroll is saved from its target, so a scroll still animating saves where it is heading.
        gui.category = category == null ? null : category.name(); gui.listScroll = gridScroll.target;
        gui.paneScroll = 0; gui.search = search.value();
        if (saveListener != null) saveListener.run();
    }
    void previewDragArea(float x, float y, float width, float height) {
        // The hit is clipped to the scrolling body. A left press inside it starts rotating the
        // preview from the press x and the current saved yaw.
        clippedHit(x, y, width, height, new Runnable() { @Override public void run() { previewRotation.begin(pointerX, gui.wardrobeYaw); } }, null);
    }
    public void releaseWardrobePreview() { previewRotation.cancel(); wardrobe.release(); }
    public void packageRemoved(Module module) {
        // The cached search results and hit areas may still refer to the removed module, so both
        // are dropped before the next frame.
        catalogSearch.invalidate(); hits.clear();
        if (selected == module) changeView(null);
    }
    public void packagesChanged() {
        hits.clear(); hudDrag.finishDrag(); hudEditor.clear(); refreshMenuLinks();
        // A video group that vanished with a package change is dropped, so the video page never
        // looks up a missing key.
        if (!videoModules.containsKey(videoGroup)) videoGroup = null;
        // A module whose package is no longer installed cannot keep its settings page open, so the
        // view falls back to the grid.
        if (selected != null && !selected.isPackageInstalled()) changeView(null);
    }
    private void goBack() {
        // `videoGroup` survives while a module is open. Backing out of a module opened from a
        // video tab therefore returns to that tab, while backing out of the video page itself
        // returns to the grid.
        if (selected == null) videoGroup = null;
        // Leaving wardrobe settings reopens the wardrobe for the same module instead of the grid.
        changeView(wardrobeSettings ? selected : null);
    }
    /**
     * Hit areas are cleared because their positions were computed at the old scroll offset.
     */
    void wardrobeScroll(float position) { settingsScroll.jump(position); hits.clear(); }
    float wardrobeScroll() { return settingsScroll.position; }
    private void changeView(Module module) {
        // Every navigation funnels through here. It closes accounts, style, profiles and wardrobe
        // settings, clears in-flight widgets, and resets the settings scroll before binding the
        // new module.
        accountsOpen = false; clearInteraction();
        wardrobeSettings = false; selected = module; styleOpen = false; profilesOpen = false; developer.unfocus(); settingsScroll.jump(0);
        if (module == null) settingsPanel.bind(Collections.<MenuSetting<?>>emptyList(), Collections.<String>emptySet());
        else {
            // Built in a fixed order: an optional "Enabled" toggle for modules that `MenuRail`
            // treats as dedicated, then the module's own settings, then a keybind row last.
            List<MenuSetting<?>> settings = new ArrayList<MenuSetting<?>>();
            if (MenuRail.Link.dedicatedModule(module.getName()))
                settings.add(MenuSetting.toggle("Enabled", module::isEnabled, enabled -> {
                    module.setEnabled(enabled); persist();
                }));
            for (Setting<?> setting : module.getSettings()) settings.add(MenuSetting.local(setting, this::keyName));
            settings.add(MenuSetting.moduleKey(this::keyName, module::getKeybind, module::setKeybind, 0));
            // The collapsed set is created once per module and reused, so collapsing a group
            // survives leaving and reopening that module.
            settingsPanel.bind(settings, collapsedSettings.computeIfAbsent(module, key -> new LinkedHashSet<String>()));
        }
    }
    private void clearInteraction() {
        // Resets transient widget state only. Page selection is left alone, so callers decide
        // separately whether to navigate.
        settingsPanel.clearInteraction(); releaseWardrobePreview(); draggingSlider = null; textField = null; categoriesOpen = false;
        colorPickers.clear(); searchFocused = false; clearCapture(); hits.clear();
    }
    private void clearCapture() { this.capturingSettingKey = null; }
    private boolean moduleSettingsOpen() {
        // True only when a module's ordinary settings panel is showing. A cosmetics module counts
        // only in wardrobe-settings mode, because otherwise its page is the wardrobe.
        return selected != null && !styleOpen && (!(selected instanceof CosmeticsModule) || wardrobeSettings);
    }
    /**
     * Ignored while a close is already running, so repeated close requests do not restart the 140
     * ms fade.
     */
    private void requestClose() { if (closing == null) closing = new AnimState.Timed(140L, AnimState.IN_OUT_CUBIC); }

    public void mouseClicked(float mx, float my, int button) {
        // The HUD editor takes all presses while it is open.
        if (editingHud) { hudEditor.mouseClicked(mx, my, button); return; }
        // While the settings panel waits for a key, the button goes straight to it. The position
        // is irrelevant, so (0, 0) is passed.
        if (moduleSettingsOpen() && settingsPanel.capturingKey() && closing == null) { settingsPanel.press(0, 0, button); return; }
        // Mouse buttons are stored as `button - 100`, so button 0 becomes -100, which `keyName`
        // shows as "Button 1". Buttons outside 0–99 fall through to normal handling.
        if (capturingSettingKey != null && capturingSettingKey.allowsMouse() && button >= 0 && button < 100) {
            capturingSettingKey.set(button - 100); clearCapture(); persist(); return;
        }
        // A press outside the window may grab a HUD element on the screen behind the menu. It is
        // not offered while closing or during a preview rotation, and taking it ends any text edit
        // and closes the dropdown.
        if (closing == null && !previewRotation.dragging() && !insideWindow(mx, my)
                && hudDrag.mouseClicked(mx, my, button, framebufferWidth, framebufferHeight)) {
            finishTextEdit(true); categoriesOpen = false; return;
        }
        if (hudDrag.isDragging()) return;
        // Uses the same `button - 100` encoding as stored binds, so a mouse button bound as the
        // menu key closes the menu.
        if (gui.isMenuKey(button - 100)) { requestClose(); return; }
        // Only one gesture runs at a time. Presses during a close, a drag, a resize, a rotation or
        // a slider drag are dropped, as are buttons other than left and right.
        if (closing != null || draggingWindow || windowResize != null || previewRotation.dragging() || draggingSlider != null
                || button != 0 && button != 1) return;
        // From here on, all coordinates are in menu space, the same space the hit rectangles were
        // recorded in.
        mx = unscale(mx, centerX); my = unscale(my, centerY); pointerX = mx;
        if (button == 0) {
            // A left press on the window's resize edge starts a resize and consumes the press.
            windowResize = ClickGuiShell.beginResize(new PixelRect(x, y, windowWidth, windowHeight), mx, my);
            if (windowResize != null) return;
        }
        searchFocused = false; clearCapture();
        if (moduleSettingsOpen() && settingsPanel.press(mx, my, button)) {
            // When the press starts a drag in the settings panel, the settings scroll target is
            // frozen at its current position, so the content stops moving under the pointer.
            if (settingsPanel.dragging()) settingsScroll.target = settingsScroll.position; return;
        }
        for (Hit hit : hits) if (contains(mx, my, hit.x, hit.y, hit.w, hit.h)) {
            if (button == 0 && hit instanceof TextHit) {
                TextHit text = (TextHit)hit;
                // Clicking another text field commits the previous one before opening a new
                // editor.
                if (textField == null || textField.setting != text.setting) { finishTextEdit(true); textField = new TextField(text.setting); }
                // 8 is the left text inset used by `drawTextInput`. Adding the field's scroll
                // converts the click into a position within the whole string.
                textField.moveCaret(text.font, mx - text.x - 8 + textField.scroll); return;
            }
            finishTextEdit(true);
            Runnable action = button == 0 ? hit.left : hit.right;
            if (action != null) {
                action.run();
                // An action that began a slider drag gets one immediate update, so the value jumps
                // to the pressed point. Other actions persist right away.
                if (draggingSlider != null) { settingsScroll.target = settingsScroll.position; draggingSlider.update(mx); }
                else persist();
            }
            return;
        }
        // A click that hits nothing commits any open text edit. It either closes the dropdown or,
        // on the title strip, starts a window drag.
        finishTextEdit(true);
        if (categoriesOpen) { categoriesOpen = false; hits.clear(); return; }
        if (button == 0 && contains(mx, my, x, y, windowWidth, TITLE_H)) { draggingWindow = true; dragX = mx - x; dragY = my - y; }
    }
    public void mouseReleased(float mx, float my, int button) {
        // The HUD drag layer is always released first, even in editor mode, so a drag started
        // outside the window cannot stay stuck.
        hudDrag.mouseReleased(mx, my, button);
        if (editingHud) { hudEditor.mouseReleased(mx, my, button); return; }
        if (button != 0) return;
        // Right and middle releases end here. The settings panel gets the left release first and
        // consumes it when it had a gesture of its own.
        if (moduleSettingsOpen() && settingsPanel.release(unscale(mx, centerX), button)) return;
        // A finished rotation stores the final yaw in the saved state.
        if (previewRotation.finish(unscale(mx, centerX))) { gui.wardrobeYaw = previewRotation.yaw(); persist(); }
        // One last update at the release point before the slider is dropped, then a single save
        // for the whole drag.
        if (draggingSlider != null) { draggingSlider.update(unscale(mx, centerX)); draggingSlider = null; persist(); }
        // Resize and window drag apply the final pointer position before the new geometry is
        // saved.
        if (windowResize != null) { resizeWindow(mx, my); windowResize = null; persist(); }
        if (draggingWindow) { updateWindowDrag(mx, my); draggingWindow = false; persist(); }
    }

    public void mouseScrolled(float mx, float my, int delta) {
        if (editingHud) { hudEditor.mouseScrolled(mx, my, delta); return; }
        // Outside the window, the wheel may act on a HUD element under the pointer.
        if (!insideWindow(mx, my) && hudDrag.mouseScrolled(mx, my, delta)) return;
        // The wheel is ignored during any drag, during a close, or while the category dropdown is
        // open.
        if (closing != null || draggingWindow || windowResize != null || previewRotation.dragging() || draggingSlider != null
                || settingsPanel.dragging() || hudDrag.isDragging() || categoriesOpen) return;
        mx = unscale(mx, centerX);
        my = unscale(my, centerY);
        if (contains(mx, my, x + 1, bodyTop, windowWidth - 2, bodyBottom - bodyTop)) {
            if (moduleSettingsOpen() && settingsPanel.scrollOptions(mx, my, delta)) return;
            // Only the plain module grid uses `gridScroll`. Every other page scrolls
            // `settingsScroll`.
            Scroll scroll = selected == null && videoGroup == null && !styleOpen && !profilesOpen ? gridScroll : settingsScroll;
            // Each wheel unit moves the target by 0.38 menu units, so a delta of 120 scrolls 45.6
            // units. The target is clamped to 0..max, and `Scroll.update` eases the position
            // toward it.
            scroll.target = clamp(scroll.target - delta * 0.38f, scroll.max);
            // Scrolling moves rows under the pointer, so the panel is told its cached target
            // rectangles are stale.
            settingsPanel.invalidateTargets();
        }
    }
    public boolean keyTyped(char c, int key) {
        if (editingHud) {
            // Returns true only when the editor closes without returning to the menu. Every other
            // path in this method returns false. Returning to the menu re-runs `onOpen`, which
            // replays the open animation.
            if (hudEditor.keyTyped(key)) { editingHud = false; hudEditor.clear(); persist(); if (!returnToGui) return true; onOpen(); } return false;
        }
        if (closing != null) return false;
        // While a profile name is edited, the profiles page gets the key first. Any key it does
        // not handle, unless control is held, becomes a typed character.
        if (profilesOpen && profiles.naming()) {
            boolean control = LegacyTextInput.control();
            if (!profiles.key(key, control, LegacyTextInput.shift()) && !control) profiles.text(c);
            hits.clear(); return false;
        }
        // Key code 1 with a module open asks to close the whole menu. The chain below then skips
        // most handlers for it.
        boolean escapeModule = key == 1 && selected != null;
        if (escapeModule) requestClose();
        // Control with key code 33 focuses search and selects its text, but only on the plain grid
        // page with no dropdown.
        if (key == 33 && LegacyTextInput.control() && selected == null && videoGroup == null && !styleOpen && !profilesOpen
                && !categoriesOpen) { searchFocused = true; search.selectAll(); return false; }
        if (moduleSettingsOpen() && settingsPanel.key(key, false, LegacyTextInput.control(), LegacyTextInput.shift(), c)) return false;
        if (textField != null) {
            // In a text field, key 1 discards the edit and codes 28 and 156 commit it. Everything
            // else edits the text.
            if (key == 1) textField = null; else if (key == 28 || key == 156) finishTextEdit(false); else textField.keyTyped(c, key);
        }
        else if (capturingSettingKey != null) { int bind = key == 1 ? 0 : key; capturingSettingKey.set(bind); clearCapture(); persist(); }
        else if (styleOpen && developer.key(key, LegacyTextInput.shift())) return false;
        else if (escapeModule) return false;
        else if (categoriesOpen && key == 1) { categoriesOpen = false; hits.clear(); }
        else if (key == 1 && (videoGroup != null || styleOpen || profilesOpen)) { goBack(); persist(); }
        else if (searchFocused && key != 1) editSearch(c, key);
        else if (key == 1 || gui.isMenuKey(key == 0 ? c + 256 : key)) requestClose();
        else if (selected != null || videoGroup != null || styleOpen || profilesOpen || categoriesOpen) {}
        else editSearch(c, key);
        return false;
    }
    private void finishTextEdit(boolean clickedAway) {
        if (textField == null) return;
        // The old value is captured before committing, so a commit that stores the same text
        // causes no save.
        String previous = textField.setting.get();
        if (textField.commit()) {
            boolean changed = !previous.equals(textField.setting.get());
            textField = null;
            if (changed) persist();
        } else if (clickedAway) textField = null;
    }
    private void editSearch(char c, int key) {
        // Codes 28 and 156 only unfocus the search box and never insert text.
        if (key == 28 || key == 156) { searchFocused = false; return; }
        // On the grid, the first printable key typed without control focuses the search box, so
        // typing starts a search at once.
        if (!searchFocused && !LegacyTextInput.control() && !Character.isISOControl(c)) searchFocused = true;
        if (!searchFocused) return;
        String previous = search.value(); LegacyTextInput.edit(search, c, key);
        if (previous.equals(search.value())) return;
        // Any change to the query returns the grid to its top and drops hit areas that pointed at
        // the old results.
        gridScroll.jump(0); hits.clear();
    }

    public void render(Renderer r, AnimState anims, float mx, float my, int width, int height) {
        // The overloads default to a GUI scale of 2 and a partial tick of 0.
        render(r, anims, mx, my, width, height, 2);
    }

    public void render(Renderer r, AnimState anims, float mx, float my, int width, int height, int guiScale) {
        render(r, anims, mx, my, width, height, guiScale, 0);
    }

    public void render(Renderer r, AnimState anims, float mx, float my, int width, int height, int guiScale, float partialTicks) {
        if (editingHud) { hudEditor.render(r, mx, my, width, height, partialTicks); return; }
        // Once the close animation completes, this frame draws nothing and the owner's close
        // callback runs. `closing` is cleared first, so this happens once.
        if (closing != null && closing.done()) { closing = null; close.run(); return; }
        anims.update(); framebufferWidth = width; framebufferHeight = height; layout(width, height);
        // `o` is the overall opacity: the opening curve times the remaining part of the closing
        // curve. Halfway through closing, with the opening finished, it is 1 × (1 − 0.5) = 0.5.
        float o = opening == null ? 1 : opening.value();
        if (closing != null) o *= 1 - closing.value();
        // Drags update from the render loop too, so the window follows the pointer between input
        // events. This is paused while a HUD element is being dragged.
        if (draggingWindow && !hudDrag.isDragging()) updateWindowDrag(mx, my);
        if (windowResize != null && !hudDrag.isDragging()) resizeWindow(mx, my);
        centerX = x + windowWidth * 0.5f;
        centerY = y + windowHeight * 0.5f;
        // The zoom is fixed at 1 during drags, so the pointer mapping does not shift under a held
        // button. Otherwise it eases from 0.96 up to 1 as `o` rises.
        animationScale = draggingWindow || windowResize != null || previewRotation.dragging() || draggingSlider != null
                || settingsPanel.dragging() ? 1 : 0.96f + 0.04f * o;
        r.rect(0, 0, width, height, Theme.fade(gui.style.scrim.argb(), o));
        // HUD elements get hover only when the pointer is outside the window or one of them is
        // being dragged. Otherwise they receive a far-off position of -10000.
        boolean hudHover = hudDrag.isDragging() || !insideWindow(mx, my);
        hudDrag.render(r, anims, hudHover ? mx : -10000, hudHover ? my : -10000, width, height, o);
        // During a HUD drag the menu gets the same far-off pointer, so nothing inside it
        // highlights.
        mx = hudDrag.isDragging() ? -10000 : unscale(mx, centerX);
        my = hudDrag.isDragging() ? -10000 : unscale(my, centerY);
        if (previewRotation.dragging()) gui.wardrobeYaw = previewRotation.move(mx);
        if (draggingSlider != null) draggingSlider.update(mx);
        // Hits are rebuilt from scratch while drawing, so they always match exactly what this
        // frame shows.
        hits.clear(); caret = null;
        // Scales to menu units, then zooms about the window centre by `animationScale`: menu
        // point p lands at uiScale * (center + animationScale * (p - center)). `unscale` passes
        // this same scale, centre and factor to `ClickGuiShell.pointer` when mapping pointer
        // coordinates.
        Renderer.pushTransform(uiScale * centerX * (1 - animationScale), uiScale * centerY * (1 - animationScale),
                uiScale * animationScale, uiScale * animationScale, 0);
        try {
            drawWindow(r, anims, mx, my, o);
        } finally { Renderer.popTransform(); }
    }

    private boolean insideWindow(float mx, float my) {
        // Takes raw framebuffer coordinates and unscales them itself, so it can be called before
        // input is converted.
        return contains(unscale(mx, centerX), unscale(my, centerY), x, y, windowWidth, windowHeight);
    }
    public float getWindowWidth() { return windowWidth; } public float getWindowHeight() { return windowHeight; } public float getMenuScale() { return uiScale; }
    static float menuScale(int width, int height, boolean automatic, float manual) {
        // Always passes `false` for the classic flag, so this gives the scale for the modern
        // layout only.
        return ClickGuiShell.scale(width, height, false, automatic, manual);
    }
    /**
     * Fits as many cards of at least `MIN_CARD_W` as possible, with a `GAP` between them. A width
     * of 740 gives (740 + 9) / 180 = 4.16, so 4 columns. Anything narrower than one card still
     * yields 1.
     */
    static int gridColumns(float contentWidth) { return Math.max(1, (int)((contentWidth + GAP) / (MIN_CARD_W + GAP))); }

    private void layout(int width, int height) {
        boolean classic = gui.style.isClassic();
        boolean automatic = gui.style.autoScale.isOn(); float manual = gui.style.scale.getFloat();
        float nextScale = ClickGuiShell.scale(width, height, classic, automatic, manual, gui.interfaceScale.factor());
        // Keep the current scale while a slider is dragged so the drawing and
        // hit-testing projection stays aligned with the slider's rectangle.
        if (draggingSlider != null && classic == classicLayout) nextScale = uiScale;
        float nextWidth = width / nextScale, nextHeight = height / nextScale;
        // Nothing is recomputed while style, screen size and scale are all unchanged, so a stable
        // window keeps its position every frame.
        if (classic == classicLayout && screenWidth == nextWidth && screenHeight == nextHeight && uiScale == nextScale) return;
        float oldWidth = windowWidth, oldHeight = windowHeight;
        boolean styleChanged = screenWidth > 0 && classic != classicLayout; classicLayout = classic;
        windowWidth = ClickGuiShell.dimension(gui.width, ClickGuiShell.width(nextWidth, classic), nextWidth, 360);
        windowHeight = ClickGuiShell.dimension(gui.height, ClickGuiShell.height(nextHeight), nextHeight, 228);
        // First layout: the position comes from the stored framebuffer-pixel position, converted
        // with the new scale.
        if (screenWidth == 0) {
            x = ClickGuiShell.initialPosition(gui.x, windowWidth, nextWidth, nextScale);
            y = ClickGuiShell.initialPosition(gui.y, windowHeight, nextHeight, nextScale);
        } else if (styleChanged) {
            // On a classic/modern switch, the old centre is converted to framebuffer pixels with
            // the old scale and back with the new one, so the window stays centred on the same
            // spot.
            x = (x + oldWidth * 0.5f) * uiScale / nextScale - windowWidth * 0.5f;
            y = (y + oldHeight * 0.5f) * uiScale / nextScale - windowHeight * 0.5f;
            draggingWindow = false; windowResize = null;
        } else {
            // On a resize, the window moves by half the change in free space. If the screen grows
            // 100 units wider at the same window width, x moves 50 right.
            x += (nextWidth - screenWidth - windowWidth + oldWidth) * 0.5f;
            y += (nextHeight - screenHeight - windowHeight + oldHeight) * 0.5f;
            draggingWindow = false; windowResize = null;
        }
        // The new size is committed before clamping, so `clampPosition` uses the new screen
        // bounds.
        screenWidth = nextWidth; screenHeight = nextHeight; uiScale = nextScale; clampPosition();
        // In-flight widgets retain stale coordinates after the menu projection changes.
        // Clearing them prevents one input frame from applying old-space geometry.
        if (styleChanged || draggingSlider != null) { draggingSlider = null; persist(); }
    }
    private void resizeWindow(float mx, float my) {
        // Shift and control are passed to the resize logic, which turns the pointer and its start
        // state into new bounds within the screen.
        PixelRect bounds = windowResize.at(unscale(mx, centerX), unscale(my, centerY), screenWidth, screenHeight,
            LegacyTextInput.shift(), LegacyTextInput.control());
        // The new size also goes into `gui`, so a later `layout` keeps it instead of recomputing a
        // default.
        x = bounds.x; y = bounds.y; windowWidth = bounds.width; windowHeight = bounds.height;
        gui.width = windowWidth; gui.height = windowHeight;
    }
    private void resetMenuWindow() {
        // Clears the stored size and position and zeroes the screen size, so `layout` takes its
        // first-layout branch and sizes and places the window afresh.
        draggingWindow = false; windowResize = null; gui.x = gui.y = gui.width = gui.height = -1;
        screenWidth = screenHeight = 0; settingsScroll.jump(0); layout(framebufferWidth, framebufferHeight); hits.clear(); persist();
    }
    private void updateWindowDrag(float mx, float my) {
        // 12 framebuffer pixels are converted to menu units and passed along with the window and
        // screen size. The pointer minus the grab offset gives the desired corner.
        x = ClickGuiShell.dragPosition(unscale(mx, centerX) - dragX, windowWidth, screenWidth, 12 / uiScale);
        y = ClickGuiShell.dragPosition(unscale(my, centerY) - dragY, windowHeight, screenHeight, 12 / uiScale);
    }
    private void clampPosition() {
        // Keeps the window fully on screen, with its corner snapped to whole menu units. When the
        // window is larger than the screen, the bound goes negative and `clamp` resolves it to 0.
        x = Math.round(clamp(x, screenWidth - windowWidth)); y = Math.round(clamp(y, screenHeight - windowHeight));
    }
    /** The caret of the text being edited as last drawn, {x, y, height} in framebuffer pixels; null when none is. */
    public float[] caret() { return caret; }
    private void caret(float x, float y, float height) {
        // The inverse of `unscale`: menu units through the zoom about the centre, then the menu scale.
        caret = new float[] {uiScale * (centerX + animationScale * (x - centerX)),
                uiScale * (centerY + animationScale * (y - centerY)), uiScale * animationScale * height};
    }
    private float unscale(float coordinate, float center) {
        // Used for every pointer coordinate so input lines up with the transform `render` applies.
        return ClickGuiShell.pointer(coordinate, uiScale, center, animationScale);
    }

    private void drawWindow(Renderer r, AnimState anims, float mx, float my, float e) {
        boolean classic = gui.style.isClassic();
        ClickGuiShell.window(r, gui.style, x, y, windowWidth, windowHeight, e);
        // These two short bars form the resize grip in the bottom-right corner.
        r.rect(x + windowWidth - 12, y + windowHeight - 4, 8, 2, Theme.fade(0xffaaaaaa, e));
        r.rect(x + windowWidth - 4, y + windowHeight - 12, 2, 8, Theme.fade(0xffaaaaaa, e));
        // The accounts page fills the whole window, including the title strip, and its back action
        // goes to the grid. No other chrome is drawn for it.
        if (accountsOpen) {
            UiFrame frame = new UiFrame(new MenuCanvas(r), framebufferWidth, framebufferHeight);
            PixelRect area = new PixelRect(x, y, windowWidth, windowHeight);
            frame.clipped(area, () -> accountsPage.draw(frame, menuTheme(r), area,
                    (b, action) -> hits.add(new Hit(b.x, b.y, b.width, b.height, action, null)),
                    () -> changeView(null))); return;
        }
        // Title buttons are laid out right to left from the close button. `editX` ends up as the
        // left edge of the leftmost button and limits how wide titles may grow.
        float shellButton = 32, closeX = x + windowWidth - PAD - shellButton, editW = 82;
        presetButton(r, anims, "close", "\u00d7", closeX, y + 14, shellButton, shellButton, mx, my, false, e);
        hits.add(new Hit(closeX, y + 14, shellButton, shellButton, new Runnable() { @Override public void run() { requestClose(); } }, null));
        float editX = closeX - editW;
        boolean wardrobeOpen = selected instanceof CosmeticsModule && !wardrobeSettings;
        // The second title button depends on the page: Replay Center for the replay module,
        // Settings on the wardrobe, and Edit HUD everywhere else.
        if (selected instanceof ReplayViewerModule) {
            float centerW = 107; editX = closeX - centerW - 8;
            presetButton(r, anims, "replayCenter", "Replay Center", editX, y + 14, centerW, shellButton, mx, my, false, e);
            final ReplayViewerModule replay = (ReplayViewerModule)selected;
            hits.add(new Hit(editX, y + 14, centerW, shellButton, new Runnable() { @Override public void run() { replay.openReplayCenter(); } }, null));
        } else if (wardrobeOpen) {
            editW = 74; editX = closeX - editW - 8;
            presetButton(r, anims, "wardrobeSettings", "Settings", editX, y + 14, editW, shellButton, mx, my, false, e);
            hits.add(new Hit(editX, y + 14, editW, shellButton, new Runnable() {
                @Override public void run() { changeView(selected); wardrobeSettings = true; }
            }, null));
        } else {
            editW = 74; editX = closeX - editW - 8;
            presetButton(r, anims, "editHud", "Edit HUD", editX, y + 14, editW, shellButton, mx, my, false, e);
            hits.add(new Hit(editX, y + 14, editW, shellButton, new Runnable() { @Override public void run() { openHudEditor(true); } }, null));
        }
        // The body ends 20 units above the window bottom. The grid footer may later raise this.
        bodyBottom = y + windowHeight - 20;
        if (selected == null && videoGroup == null && !styleOpen && !profilesOpen) {
            float filterY = y + 60 + 12;
            float gridTop = filterY + 32 + 12;
            float gridHeight = windowHeight - (classic ? 90 : 136);
            // Decides whether a filter rail fits beside the grid. With the rail shown, the
            // dropdown is not needed, so it is forced closed.
            boolean rail = MenuRail.fits(windowWidth - PAD * 2, gridHeight, 370, CLASSIC_FILTERS.size(), menuLinks.size());
            if (rail) categoriesOpen = false;
            r.atom(x + PAD, y + 18, 24, Theme.fade(r.theme.accent(), e));
            // Classic style with a rail puts the search box in the title bar, right-aligned before
            // the title buttons, and starts the grid just below the header.
            if (classic && rail) {
                r.menuText(r.title, "Neutron", x + PAD + 34, y + 15, Theme.fade(0xffffffff, e));
                float titleEnd = x + PAD + 34 + r.title.width("Neutron");
                float searchW = Math.min(274, editX - titleEnd - 16);
                drawSearch(r, editX - searchW - 8, y + 14, searchW, e);
                bodyTop = y + 60 + 10; drawGrid(r, anims, mx, my, e, rail); return;
            }
            r.menuText(r.title, classic ? "Neutron" : windowWidth >= 480 ? "Available mods" : "Modules",
                x + PAD + 35, y + 15, Theme.fade(0xffffffff, e));
            r.rect(x + PAD, y + 60 - 1, windowWidth - PAD * 2, 1, Theme.fade(0x14ffffff, e));
            // Without a rail, the search box shares its row with a 148-wide category button. With
            // a rail it takes the full row.
            float filterW = rail ? 0 : 148, filterX = x + windowWidth - PAD - filterW, searchW = windowWidth - PAD * 2 - (rail ? 0 : filterW + GAP);
            drawSearch(r, x + PAD, filterY, searchW, e);
            if (!rail) {
                String filterLabel = gui.filters.label(category == null ? null : category.display());
                filterLabel = r.label.ellipsis(filterLabel, filterW - 26);
                presetButton(r, anims, "category", filterLabel, filterX, filterY, filterW, 32, mx, my, categoriesOpen, e);
                r.chevron(filterX + filterW - 16, filterY + 16, Theme.fade(0xffaaaaaa, e));
                hits.add(new Hit(filterX, filterY, filterW, 32, new Runnable() { @Override public void run() { categoriesOpen = !categoriesOpen; } }, null));
            }
            // While the dropdown is open the grid gets a far-off pointer so cards do not highlight
            // under it. The dropdown is drawn last, on top.
            bodyTop = gridTop; drawGrid(r, anims, categoriesOpen ? -10000 : mx, my, e, rail);
            if (categoriesOpen) drawCategories(r, filterX, filterY + 36, filterW, mx, my, e);
        } else drawSettings(r, anims, mx, my, e, editX);
    }
    private void drawSearch(Renderer r, float left, float top, float width, float e) {
        boolean classic = gui.style.isClassic();
        r.rounded(left, top, width, 32, 6, Theme.fade(classic ? gui.style.tile.argb() : 0xee202b36, e));
        r.ring(left, top, width, 32, 6, 1, Theme.fade(searchFocused ? r.theme.accent() : classic ? gui.style.border.argb() : 0x14ffffff, e));
        r.magnifier(left + 9, top + 9, Theme.fade(0xffaaaaaa, e));
        float textX = left + 29, textWidth = width - 37,
            textY = top + (32 - r.body.drawHeight) / 2f;
        if (searchFocused) {
            // `advance` is the caret's x offset. `drawX` shifts the text left once the caret
            // passes the right edge, keeping 2 units of margin.
            float advance = r.body.width(search.value().substring(0, search.caret()));
            float drawX = textX - Math.max(0f, advance - textWidth + 2);
            caret(drawX + advance + 1, top + 9, 14);
            r.pushScissor(textX, top + 1, textWidth, 30); // keep long text inside its field
            try { float sourceStart = r.body.width(search.value().substring(0, search.start()));
                float sourceEnd = r.body.width(search.value().substring(0, search.end()));
                if (sourceStart < sourceEnd)
                    r.rect(drawX + sourceStart, top + 9, sourceEnd - sourceStart, 14,
                        Theme.fade(Theme.alpha(r.theme.accent(), 0.35f), e));
                r.menuText(r.body, search.value(), drawX, textY, Theme.fade(0xffffffff, e));
                // Blinks the caret every 500 ms: visible while the millisecond clock divided by
                // 500 is even.
                if (System.currentTimeMillis() / 500 % 2 == 0) r.rect(drawX + advance + 1, top + 9, 1, 14, Theme.fade(0xffffffff, e));
            } finally { r.popScissor(); }
        } else {
            // The hint appears only while the query is empty and the box is unfocused.
            String label = search.value().isEmpty() ? gui.filters.searchHint(textWidth) : search.value();
            r.menuText(r.body, r.body.ellipsis(label, textWidth), textX, textY,
                Theme.fade(search.value().isEmpty() ? 0xffaaaaaa : 0xffffffff, e));
        }
        hits.add(new Hit(left, top, width, 32, new Runnable() { @Override public void run() { searchFocused = true; } }, null));
    }
    private void drawCategories(Renderer r, float left, float top, float width, float mx, float my, float e) {
        // Clearing hits first makes the dropdown rows the only click targets while it is open. A
        // click anywhere else then falls through to the close-dropdown branch of `mouseClicked`.
        hits.clear(); final int row = 24, height = row * CLASSIC_FILTERS.size() + 8;
        r.rounded(left, top, width, height, 7, Theme.fade(0xff101010, e));
        r.ring(left, top, width, height, 7, 1, Theme.fade(0x14ffffff, e));
        for (int i = 0; i < CLASSIC_FILTERS.size(); i++) {
            final String item = CLASSIC_FILTERS.get(i); float cy = top + 4 + i * row;
            boolean over = contains(mx, my, left, cy, width, row), active = activeFilter(item);
            if (over || active) r.rounded(left + 4, cy, width - 8, row, 4, Theme.fade(0x12ffffff, e));
            r.menuText(r.label, item == null ? "All categories" : item,
                left + 12, cy + 2, Theme.fade(active ? r.theme.accent() : 0xffffffff, e));
            hits.add(new Hit(left, cy, width, row, new Runnable() { @Override public void run() { selectFilter(item); } }, null));
        }
    }
    private boolean activeFilter(String item) {
        // Mode labels match on the filter mode. Category entries match on the current category,
        // and the null "all" entry is active only when no category is set and the mode is ALL.
        ModuleFilters.Mode mode = ModuleFilters.named(item);
        return mode != null ? gui.filters.mode() == mode
            : category == Category.byName(item) && (item != null || gui.filters.mode() == ModuleFilters.Mode.ALL);
    }
    private void selectFilter(String item) {
        // Picking a category leaves the mode filter alone. Picking "all" clears the category and
        // also toggles the ALL mode. Either choice closes the dropdown and returns the grid to its
        // top.
        ModuleFilters.Mode mode = ModuleFilters.named(item);
        if (mode != null) gui.filters.toggleFilter(mode);
        else { category = Category.byName(item); if (item == null) gui.filters.toggleFilter(ModuleFilters.Mode.ALL); }
        categoriesOpen = false; gridScroll.jump(0); hits.clear();
    }
    private void openInterfaceSettings() { changeView(null); styleOpen = true; }
    /**
     * Opens the first group in the map's iteration order.
     */
    private void openVideoSettings() { changeView(null); videoGroup = videoModules.keySet().iterator().next(); }
    private void refreshMenuLinks() {
        // The optional menu links are offered based on whether video modules exist, whether the
        // Cosmetics and Emotes modules are present, and whether a profile store has been set.
        videoModules = VideoGroup.available(modules::get);
        menuLinks = MenuRail.Link.available(!videoModules.isEmpty(),
            modules.get("Cosmetics") != null, modules.get("Emotes") != null, profiles != null);
    }
    private void menuLink(PixelRect bounds, final MenuRail.Link link) {
        // The action captures `link`, so one registration serves every rail or footer entry.
        // Cosmetics and Emotes open those modules' own pages by name.
        hits.add(new Hit(bounds.x, bounds.y, bounds.width, bounds.height, new Runnable() { @Override public void run() {
            switch (link) {
                case INTERFACE: openInterfaceSettings(); break;
                case PROFILES: changeView(null); profilesOpen = true; profiles.open(); break;
                case ACCOUNTS: changeView(null); accountsOpen = true; break;
                case VIDEO: openVideoSettings(); break;
                case COSMETICS: case EMOTES: changeView(modules.get(link.label())); break;
            }
        } }, null));
    }
    private void drawGrid(Renderer r, AnimState anims, float mx, float my, float e, boolean rail) {
        // The search is brought up to date every frame against the current query, module list,
        // category and filters.
        catalogSearch.update(search.value(), modules.getModules(), category, gui.filters);
        float left = x + PAD, width = windowWidth - PAD * 2, height = Math.max(0, bodyBottom - bodyTop);
        UiTheme theme = menuTheme(r); UiFrame frame = new UiFrame(new MenuCanvas(r), framebufferWidth, framebufferHeight);
        PixelRect body = new PixelRect(left, bodyTop, width, height);
        // With a rail, `MenuRail.draw` returns the area left for the grid. Otherwise the footer
        // links move `bodyBottom` up, and the body is rebuilt to match.
        if (rail)
            body = MenuRail.draw(frame, theme, body, "Browse modules", CLASSIC_FILTERS,
                    this::activeFilter, (b, item) -> hits.add(new Hit(b.x, b.y, b.width, b.height, new Runnable() {
                        @Override public void run() { selectFilter(item); }
                    }, null)), menuLinks, this::menuLink, mx, my, e);
        else {
            bodyBottom = MenuRail.footer(frame, theme, body, menuLinks, this::menuLink, mx, my, e);
            body = new PixelRect(left, bodyTop, width, Math.max(0, bodyBottom - bodyTop));
        }
        // Adapts `Module` to the grid. Clicking a card toggles its module, and opening its
        // settings goes through `changeView`.
        ModuleGrid.Model<Module> model = new ModuleGrid.Model<Module>() {
            @Override public String name(Module module) { return module.getName(); }
            @Override public String glyph(Module module) { return ModuleIcons.glyph(module.getName(), module.getCategory()); }
            @Override public boolean enabled(Module module) { return module.isEnabled(); }
            @Override public String category(Module module) { return module.getCategory().display(); }
            public boolean canFavorite() { return true; }
            @Override public boolean favorite(Module module) { return gui.filters.favorite(module.getName()); }
            @Override public void toggleFavorite(Module module) { gui.filters.toggleFavorite(module.getName()); }
            @Override public void toggle(Module module) { module.toggle(); }
            @Override public void settings(Module module) { changeView(module); }
        };
        // The grid reports how far it can scroll and the frame time, then draws at the eased
        // position this returns.
        ModuleGrid.Scroll scroll = (limit, dt) -> { gridScroll.update(limit, dt); return gridScroll.position; };
        ModuleGrid.Hits actions = (hitX, hitY, w, h, primary, secondary) ->
                hits.add(new Hit(hitX, hitY, w, h, primary, secondary));
        List<ModuleSearch.Match<Module>> matches = catalogSearch.settings();
        // When the query matches settings, the combined results view is shown. Choosing a match
        // opens its module and asks the panel to reveal that setting.
        if (!matches.isEmpty()) {
            ModuleSearchView.draw(frame, theme, gui.style.isClassic(), r.theme.onAccent(), body,
                catalogSearch.modules(), matches, model, match -> {
                    changeView(match.module); settingsPanel.reveal(match.setting.key);
                }, scroll, actions, anims.dt(), mx, my, e);
        } else {
            ModuleGrid.draw(frame, theme, gui.style.isClassic(), r.theme.onAccent(), catalogSearch.modules(), model,
                !catalogSearch.searching(), body, anims, scroll, actions, mx, my, e);
        }
    }
    /**
     * Built fresh on each call from the current style values and accent color, so style edits take
     * effect on the next frame.
     */
    private UiTheme menuTheme(Renderer r) { return new UiTheme(gui.style.scrim.argb(),
        gui.style.window.argb(), gui.style.tile.argb(), gui.style.border.argb(), gui.style.windowRadius.getFloat(),
        gui.style.tileRadius.getFloat(), r.theme.accent()); }

    private void drawSettings(Renderer r, AnimState anims, float mx, float my, float e, float editX) {
        // Every page drawn here has a Back button at the top left. Titles start 86 units in, after
        // it.
        presetButton(r, anims, "back", "\u2039  Back", x + PAD, y + 14, 72, 32, mx, my, false, e);
        hits.add(new Hit(x + PAD, y + 14, 72, 32, new Runnable() { @Override public void run() { goBack(); } }, null));
        final int textX = PAD + 72 + 14;
        if (profilesOpen) {
            r.menuText(r.title, "Profiles", x + textX, y + 15, Theme.fade(0xffffffff, e));
            UiFrame frame = new UiFrame(new MenuCanvas(r), framebufferWidth, framebufferHeight);
            PixelRect body = InterfacePage.body(new PixelRect(x, y, windowWidth, windowHeight), bodyBottom);
            // The page height minus the visible height is the scroll limit. Content that already
            // fits gives a limit of 0.
            bodyTop = body.y; settingsScroll.update(profiles.height() - body.height, anims.dt());
            profiles.draw(frame, menuTheme(r), body, settingsScroll.position, mx, my,
                (b, action) -> clippedHit(b.x, b.y, b.width, b.height, new Runnable() { @Override public void run() {
                    // Hit areas are cleared after any profiles action because it may have changed
                    // the list under the pointer.
                    action.run(); hits.clear(); } }, null)); // an action changes the page contents
            drawScrollbar(r, x + windowWidth - 10, settingsScroll, e); return;
        }
        if (videoGroup != null && selected == null) { drawVideoSettings(r, anims, mx, my, e, editX, x + textX); return; }
        if (!styleOpen && selected instanceof CosmeticsModule && !wardrobeSettings) {
            r.menuText(r.title, r.title.ellipsis("Wardrobe", editX - (x + textX) - 8),
                    x + textX, y + 15, Theme.fade(0xffffffff, e));
            bodyTop = y + TITLE_H; float width = windowWidth - PAD * 2, height = bodyBottom - bodyTop;
            // The wardrobe draws inside a scissor at the scrolled offset. A pointer outside the
            // body is replaced with negative infinity so clipped parts never look hovered.
            settingsScroll.update(wardrobe.height(width) - height, anims.dt());
            r.pushScissor(x + PAD, bodyTop, width, height);
            try { wardrobe.draw(this, r, anims, (CosmeticsModule)selected, x + PAD, bodyTop - settingsScroll.position,
                    width, bodyTop, bodyBottom, mx, inBody(my) ? my : Float.NEGATIVE_INFINITY, e);
            } finally { r.popScissor(); }
            drawScrollbar(r, x + windowWidth - 10, settingsScroll, e); return;
        }
        r.menuText(r.title, r.title.ellipsis(styleOpen ? "Interface" : selected.getName(), editX - (x + textX) - 10), x + textX, y + 8, Theme.fade(0xffffffff, e));
        // The caption shows the video group when a module was opened from the video page.
        if (!styleOpen) r.menuText(r.caption, r.caption.ellipsis(videoGroup == null ? "Module settings" : "Video settings / " + videoGroup.label,
                editX - (x + textX) - 10), x + textX, y + 35, Theme.fade(0xffaaaaaa, e));
        float width = Math.min(600, windowWidth - PAD * 2), left = x + (windowWidth - width) * 0.5f;
        // The Interface page has no caption line, so its body starts 25 units higher than module
        // pages.
        bodyTop = y + TITLE_H + (styleOpen ? 0 : 25); float height = Math.max(0, bodyBottom - bodyTop);
        final UiFrame frame = new UiFrame(new MenuCanvas(r), framebufferWidth, framebufferHeight);
        if (styleOpen) {
            final Renderer theme = r; List<Setting<?>> settings = interfaceSettings(r);
            PixelRect body = InterfacePage.body(new PixelRect(x, y, windowWidth, windowHeight), bodyBottom);
            Setting<?> scale = gui.interfaceScale.percent;
            // Each row's height comes from `settingHeight` and is summed by `InterfacePage` along
            // with the scale and developer sections to give the scroll limit.
            settingsScroll.update(InterfacePage.contentHeight(scale, settings,
                setting -> settingHeight(setting, r.theme.accentSetting()), developer, body.width)
                - body.height, anims.dt());
            // The developer section may ask for a different offset to reveal itself. That jump
            // skips the easing.
            float revealed = developer.revealOffset(settingsScroll.position, settingsScroll.max, body);
            if (revealed != settingsScroll.position) settingsScroll.jump(revealed);
            InterfacePage.draw(frame, body, settingsScroll.position, gui.style.preset(), Theme.fade(0xffffffff, e), scale,
                settings, setting -> settingHeight(setting, theme.theme.accentSetting()), ClickGui.this::resetMenuWindow,
                developer,
                new InterfacePage.Controls<Setting<?>>() {
                    public void plate(PixelRect b) { settingPlate(theme, b.x, b.y, b.width, b.height, e); }
                    public void preset(String name, PixelRect b, boolean active) {
                        drawPresetButton(theme, anims, name, b.x, b.y, mx, my, e);
                    }
                    @Override public void setting(Setting<?> setting, PixelRect b) {
                        drawSetting(theme, anims, setting, b.x, b.y, b.width, mx, my, e);
                    }
                    public void action(String label, PixelRect b, boolean focused, Runnable invoke) {
                        presetButton(theme, anims, "developer:" + label, label, b.x, b.y, b.width, b.height, mx,
                            inBody(my) ? my : -1, focused, e);
                        clippedHit(b.x, b.y, b.width, b.height, invoke, null);
                    }
                });
            drawScrollbar(r, left + width + 6, settingsScroll, e); return;
        }
        // The panel drives `settingsScroll` through this callback, passing the limit it needs and
        // drawing at the eased position that comes back.
        settingsPanel.draw(frame, menuTheme(r), new PixelRect(x + PAD, bodyTop, windowWidth - PAD * 2, height),
                selected.getDescription(), gui.style.isClassic(), r.theme.onAccent(), mx, my, e,
                new SettingsPanel.Scrolling() { public float limit(float maximum) {
                    settingsScroll.update(maximum, anims.dt()); return settingsScroll.position;
                } public void jump(float offset) { settingsScroll.jump(offset); } }, moduleExample(r));
    }

    /** Returns the preview of the first hidden or unplaced HUD part of the selected module. */
    private HudPreview moduleExample(Renderer renderer) {
        // Non-HUD modules have no preview. For HUD modules, the first part that is hidden or has
        // no bounds supplies it.
        if (!(selected instanceof HudOverlayModule)) return null;
        for (HudPlacement part : ((HudOverlayModule)selected).placements())
            if (!part.visible() || part.bounds() == null) return part.example(renderer);
        return null;
    }

    /** Draws the video page: group tabs and the rows of the selected group's modules. */
    private void drawVideoSettings(final Renderer r, final AnimState anims, float mx, float my,
            float e, float editX, float textX) {
        // The heading shortens to "Video" when the full text would run into the title buttons.
        String heading = r.title.width("Video settings") <= editX - textX - 8 ? "Video settings" : "Video";
        r.menuText(r.title, heading, textX, y + 15, Theme.fade(0xffffffff, e));
        final boolean classic = gui.style.isClassic();
        UiFrame frame = new UiFrame(new MenuCanvas(r), framebufferWidth, framebufferHeight);
        VideoPage.Controls<VideoGroup, Module> controls = new VideoPage.Controls<VideoGroup, Module>() {
            @Override public void tab(final VideoGroup group, PixelRect b, boolean active) {
                presetButton(r, anims, "video:" + group.label, group.label, b.x, b.y, b.width, b.height, mx, my, active, e);
                hits.add(new Hit(b.x, b.y, b.width, b.height, new Runnable() { @Override public void run() {
                    // Switching tabs starts the new group at the top and drops hits from the old
                    // rows.
                    videoGroup = group; settingsScroll.jump(0); hits.clear();
                } }, null));
            }
            @Override public void plate(Module module, PixelRect b, boolean hovered) {
                float radius = classic ? gui.style.tileRadius.getFloat() : 6;
                if (classic) {
                    r.rounded(b.x, b.y, b.width, b.height, radius, Theme.fade(gui.style.tile.argb(), e));
                    r.ring(b.x, b.y, b.width, b.height, radius, 1, Theme.fade(gui.style.border.argb(), e));
                } else settingPlate(r, b.x, b.y, b.width, b.height, e);
                if (hovered) r.rounded(b.x, b.y, b.width, b.height, radius, Theme.fade(0x0affffff, e));
            }
            @Override public String name(Module module) { return module.getName(); }
            @Override public String description(Module module) { return module.getDescription(); }
            @Override public String icon(Module module) { return ModuleIcons.glyph(module.getName(), module.getCategory()); }
            @Override public void toggle(Module module, PixelRect b) { drawSwitch(r, b.x, b.y, switchAmount(anims, "video:" + module.getName(),
                module.isEnabled()), e); }
            @Override public void actions(final Module module, final PixelRect sw, final PixelRect row) {
                final Runnable settings = new Runnable() { @Override public void run() { changeView(module); } };
                // Left-clicking the switch toggles the module. Right-clicking the switch or
                // clicking anywhere on the row opens its settings.
                clippedHit(sw.x, sw.y, sw.width, sw.height, module::toggle, settings);
                clippedHit(row.x, row.y, row.width, row.height, settings, settings);
            }
        };
        PixelRect body = VideoPage.tabs(frame, new PixelRect(x, y, windowWidth, windowHeight), bodyBottom, classic,
                videoModules, group -> group.label, videoGroup, controls);
        bodyTop = body.y;
        final List<Module> available = videoModules.get(videoGroup);
        // The limit is the content height for the group's row count minus the visible body.
        settingsScroll.update(VideoPage.contentHeight(available.size()) - body.height, anims.dt());
        VideoPage.rows(frame, body, settingsScroll.position, available, classic, mx, my,
                Theme.fade(0xffffffff, e), Theme.fade(0xffaaaaaa, e), Theme.fade(r.theme.accent(), e), controls);
        drawScrollbar(r, classic ? body.x + body.width + 6 : x + windowWidth - 10, settingsScroll, e);
    }

    private void drawPresetButton(Renderer r, AnimState anims, final String name, float cx, float y,
            float mx, float my, float e) {
        presetButton(r, anims, "preset:" + name, name, cx, y, 72, 28, mx, inBody(my) ? my : -1,
            name.equals(gui.style.preset()), e);
        clippedHit(cx, y, 72, 28, new Runnable() { @Override public void run() {
            // Selecting a preset clears the cached pickers so they rebuild from the preset's
            // colors.
            gui.style.selectPreset(name, r.theme); colorPickers.clear(); hits.clear();
            // Preset changes can alter the menu scale. Reapply the layout immediately
            // instead of rendering for one frame with the old projection.
            layout(framebufferWidth, framebufferHeight);
        } }, null);
    }
    private List<Setting<?>> interfaceSettings(Renderer r) {
        // Copies the style settings, then inserts the others. Later inserts at index 1 push
        // earlier ones down, so the order becomes: reopen setting, first style setting, blur,
        // accent, the rest of the style settings, and the search settings just before the last
        // one.
        List<Setting<?>> s = new ArrayList<Setting<?>>(gui.style.settings);
        // The manual scale is hidden while automatic scaling is on.
        if (gui.style.autoScale.isOn()) s.remove(gui.style.scale);
        s.add(1, r.theme.accentSetting());
        Module blur = modules.get("Menu Blur");
        // The blur toggle appears only when the Menu Blur module exists and its setting is a
        // boolean.
        if (blur != null && blur.getSetting("Blur ClickGUI") instanceof BoolSetting) s.add(1, blur.getSetting("Blur ClickGUI"));
        s.add(0, gui.style.reopenModuleSettings);
        s.add(s.size() - 1, gui.filters.searchSettings);
        return s;
    }
    private static int settingHeight(Setting<?> setting, ColorSetting accent) {
        // A full color picker needs 144 units for its hue, saturation and brightness rows. The
        // accent uses only the hue row, so it needs 72, the same as number and string rows.
        // Everything else needs 48.
        if (setting instanceof ColorSetting) return setting == accent ? 72 : 144;
        return setting instanceof NumberSetting || setting instanceof StringSetting ? 72 : 48;
    }
    static List<String> wrapHint(FontRenderer font, String hint, float width) {
        // Wraps greedily at word boundaries, splitting on runs of spaces. A single word wider than
        // `width` still gets a line of its own. An empty hint gives no lines.
        if (hint.isEmpty()) return Collections.emptyList();
        List<String> lines = new ArrayList<String>();
        String line = "";
        for (String word : hint.split(" +")) {
            String next = line.isEmpty() ? word : line + ' ' + word;
            if (!line.isEmpty() && font.width(next) > width) { lines.add(line); line = word; }
            else line = next;
        }
        lines.add(line); return lines;
    }
    /**
     * The shared dark rounded background for modern-style setting rows.
     */
    private static void settingPlate(Renderer r, float x, float y, float w, float h, float e) {
        r.rounded(x, y, w, h, 6, Theme.fade(0xff202020, e));
        r.ring(x, y, w, h, 6, 1, Theme.fade(0x14ffffff, e));
    }
    private void drawSetting(Renderer r, AnimState anims, Setting<?> s, float left, float top, float width, float mx, float my, float e) {
        // The scale settings get fixed labels. All other settings show their own names.
        String label = s == gui.style.scale ? "ClickGUI scale" : s == gui.style.autoScale ? "Auto ClickGUI scale" : s.getName();
        if (s instanceof BoolSetting) {
            final BoolSetting bs = (BoolSetting)s; fieldLabel(r, label, left, top, width - 36 - 12, 48, e);
            float sx = left + width - 36, sy = top + 14;
            // Only the "Blur ClickGUI" row on the Interface page is tied to the Menu Blur module.
            // It shows as on only when that module is enabled too.
            final Module blur = styleOpen && label.equals("Blur ClickGUI") ? modules.get("Menu Blur") : null;
            boolean on = bs.isOn() && (blur == null || blur.isEnabled()); drawSwitch(r, sx, sy,
                switchAmount(anims, (styleOpen ? "Interface" : selected.getName()) + ":bool:" + label, on), e);
            clippedHit(sx, sy, 36, 20, new Runnable() { @Override public void run() {
                // Changing a style setting marks the preset as custom. Turning blur on also
                // enables the blur module, so the switch takes effect.
                bs.set(!on); if (gui.style.settings.contains(bs)) gui.style.markCustom();
                if (blur != null && !on) blur.setEnabled(true);
            } }, null);
        } else if ((Object)s instanceof KeybindSetting) {
            final KeybindSetting key = (KeybindSetting)(Object)s;
            drawKeybind(r, anims, label, key.get(), capturingSettingKey == key,
                new Runnable() { @Override public void run() { capturingSettingKey = key; } }, left, top, width, mx, my, e);
        } else if (s instanceof ModeSetting) {
            final ModeSetting mode = (ModeSetting)s;
            // An empty mode value is shown as "None".
            String value = mode.get().isEmpty() ? "None" : mode.get();
            float bw = Math.min(width * 0.58f, Math.max(78, r.label.width(value) + 32));
            float bx = left + width - bw; fieldLabel(r, label, left, top, width - bw - 10, 48, e);
            presetButton(r, anims, "mode:" + label, value + "  \u203a", bx, top + 10, bw, 28, mx, inBody(my) ? my : -1, false, e);
            // Left click moves to the next mode and right click to the previous one.
            clippedHit(bx, top + 10, bw, 28, new Runnable() { @Override public void run() { mode.cycle(1); } },
                new Runnable() { @Override public void run() { mode.cycle(-1); } });
        } else if (s instanceof NumberSetting) {
            final NumberSetting number = (NumberSetting)s; double current = number.getDouble();
            // Rounding to 16 significant digits and dropping trailing zeros shows
            // 0.30000000000000004 as "0.3" and 2.0 as "2". Non-finite values use
            // `Double.toString`.
            String value = Double.isFinite(current) ? BigDecimal.valueOf(current).round(MathContext.DECIMAL64)
                .stripTrailingZeros().toPlainString() : Double.toString(current);
            if (number == gui.interfaceScale.percent) value += '%';
            fieldValue(r, label, value, left, top + 2, width, e);
            // A range with max not above min is drawn empty, and `fraction()` is not called for
            // it.
            float fraction = number.getMax() > number.getMin() ? number.fraction() : 0;
            drawSlider(r, left + 7, top + 50, width - 14, fraction, new FractionUpdate() {
                @Override public void set(float f) { double before = number.getDouble(); number.setFraction(f);
                    // The preset becomes custom only when the value actually changed, so a drag
                    // that snaps back to the same step changes nothing.
                    if (before != number.getDouble() && gui.style.settings.contains(number)) gui.style.markCustom(); }
            }, e);
        } else if (s instanceof StringSetting) {
            drawTextField(r, (StringSetting)s, left, top, width, e);
        } else if (s instanceof ColorSetting) drawColor(r, (ColorSetting)s, left, top, width, e);
    }
    private void drawTextField(Renderer r, StringSetting text, float left, float top, float width, float e) {
        // The label shows "Invalid value" while this setting's open draft failed to commit.
        boolean invalid = textField != null && textField.setting == text && textField.invalid;
        fieldLabel(r, invalid ? text.getName() + " \u00b7 Invalid value" : text.getName(),
            left, top + 2, width, 28, e);
        drawTextInput(r, text, left, top + 32, width, e);
    }

    /** Draws and remembers the input geometry for the current frame. */
    String drawTextInput(Renderer r, StringSetting text, float left, float top, float width, float e) {
        // A draft is drawn only when the open editor belongs to this setting. Other fields show
        // the stored value.
        TextField field = textField != null && textField.setting == text ? textField : null;
        boolean invalid = field != null && field.invalid;
        // Rounding the box origin keeps text and caret on whole pixels.
        float y = Math.round(top); left = Math.round(left); float h = 30;
        r.rounded(left, y, width, h, 6, Theme.fade(0xff101010, e));
        int border = invalid ? 0xffff5555 : field != null ? r.theme.accent() : 0x14ffffff;
        r.ring(left, y, width, h, 6, 1, Theme.fade(border, e));
        FontRenderer font = r.body;
        String display = field != null ? field.display() : TextField.display(text, text.get());
        float contentX = left + 8, contentW = width - 16,
            caretX = 0, scroll = 0;
        if (field != null) {
            caretX = field.caretX(font, display); // caret positions may fall between pixels
            // The scroll is first limited to how far the text overflows, then moved just enough to
            // keep the caret visible. With a width of 184, caret at 250 and scroll 0, it becomes
            // max(250 − 184 + 2, 0) = 68.
            scroll = clamp(field.scroll, Math.max(0, font.width(display) - contentW + 2));
            scroll = Math.round(Math.max(caretX - contentW + 2, Math.min(scroll, caretX)));
            field.scroll = scroll;
        }
        float textY = Math.round(y + (h - font.drawHeight) / 2);
        r.pushScissor(contentX, y + 1, contentW, h - 2);
        try {
            if (field != null) {
                float sourceStart = field.selectionStart(font, display);
                float sourceEnd = field.selectionEnd(font, display);
                if (sourceStart < sourceEnd)
                    r.rect(contentX - scroll + sourceStart, textY, sourceEnd - sourceStart,
                        font.drawHeight, Theme.fade(Theme.alpha(r.theme.accent(), 0.35f), e));
            }
            // The placeholder appears only when the text is empty and not being edited.
            if (display.isEmpty() && field == null)
                r.menuText(font, text.getPlaceholder(), contentX, textY, Theme.fade(0xffaaaaaa, e));
            else
                r.menuText(font, display, contentX - scroll, textY, Theme.fade(0xffffffff, e));
            if (field != null) r.rect(Math.round(contentX + caretX - scroll), textY, 1,
                    font.drawHeight, Theme.fade(0xffffffff, e));
            if (field != null) caret(Math.round(contentX + caretX - scroll), textY, font.drawHeight);
        } finally { r.popScissor(); }
        // The text hit is clipped to the body band. The box stays clickable only for the part that
        // is visible.
        float start = Math.max(y, bodyTop), end = Math.min(y + h, bodyBottom);
        if (start < end) hits.add(new TextHit(left, start, width, end - start, text, font));
        return display;
    }

    private void drawColor(Renderer r, final ColorSetting color, float left, float top, float width, float e) {
        int rgb = color.get(); ColorPicker controlSet = colorPickers.get(color);
        // The picker is rebuilt whenever the setting's RGB differs from what it last wrote, so
        // changes made elsewhere show up. Its own edits keep the HSV values, so the hue survives
        // zero saturation.
        if (controlSet == null || controlSet.rgb != rgb) { controlSet = new ColorPicker(color); colorPickers.put(color, controlSet); }
        final ColorPicker currentPicker = controlSet;
        final boolean accent = color == r.theme.accentSetting();
        // Shows the low 24 bits as six hex digits, so 0xff3366cc becomes "#3366CC".
        String hex = String.format(Locale.ROOT, "#%06X", Integer.valueOf(rgb & 0xffffff));
        r.rounded(left + width - 14, top + 11, 14, 14, 4, Theme.fade(rgb, e));
        r.ring(left + width - 14, top + 11, 14, 14, 4, 1, Theme.fade(0x14ffffff, e));
        fieldValue(r, color.getName(), hex, left, top + 2, width - 22, e);
        float sliderX = left + 7, sliderWidth = width - 14, sliderY = top + 50;
        r.hueStrip(sliderX, sliderY - 6, sliderWidth, 12, Math.round(e * 255));
        // Fractions map to 0–359 degrees, and the knob is placed by hue / 359, capped at the end
        // of the track.
        float hue = currentPicker.hsv[0] * 360; sliderKnob(r, sliderX + sliderWidth * Math.min(hue / 359, 1), sliderY,
            Theme.accentAt(hue), e);
        clippedHit(sliderX - 7, sliderY - 11, sliderWidth + 14, 22, new Runnable() { @Override public void run() {
            draggingSlider = new Slider(sliderX, sliderWidth, new FractionUpdate() { @Override public void set(float f) {
                int before = color.get(); float degrees = f * 359;
                // The accent takes its color from the hue alone, rounded to whole degrees. Other
                // colors only change the picker's hue and keep their saturation and brightness.
                if (accent) color.set(Theme.accentAt(Math.round(degrees)));
                else currentPicker.set(0, degrees / 360);
                if (color.get() != before && (accent || gui.style.settings.contains(color))) gui.style.markCustom();
            } });
        } }, null);
        // The accent has no saturation or brightness rows, which is why `settingHeight` gives it
        // 72 instead of 144.
        if (accent) return;
        float sliderW = 72; fieldLabel(r, "Saturation", left, top + 72, sliderW, 28, e);
        fieldLabel(r, "Brightness", left, top + 104, sliderW, 28, e);
        drawSlider(r, sliderX + sliderW, top + 86, sliderWidth - sliderW, currentPicker.hsv[1], new FractionUpdate() {
            @Override public void set(float f) { adjustColor(currentPicker, 1, f); }
        }, e);
        drawSlider(r, sliderX + sliderW, top + 118, sliderWidth - sliderW, currentPicker.hsv[2], new FractionUpdate() {
            @Override public void set(float f) { adjustColor(currentPicker, 2, f); }
        }, e);
    }

    private void adjustColor(ColorPicker picker, int axis, float fraction) {
        // Marks the preset as custom only when the RGB actually changed and the color belongs to
        // the style settings.
        int before = picker.rgb; picker.set(axis, fraction);
        if (picker.rgb != before && gui.style.settings.contains(picker.setting)) gui.style.markCustom();
    }
    private void drawSlider(Renderer r, float left, float cy, float width, float fraction, final FractionUpdate update, float e) {
        // `fraction` goes from 0 to 1, and the fill is drawn only when above zero. The hit area
        // extends 7 units past each end and 11 above and below the centre line, so the 14-unit
        // knob can be grabbed at the ends.
        float fill = width * fraction; r.rounded(left, cy - 2, width, 4, 999, Theme.fade(0x24ffffff, e));
        if (fill > 0) r.rounded(left, cy - 2, fill, 4, 999, Theme.fade(r.theme.accent(), e));
        sliderKnob(r, left + fill, cy, r.theme.accent(), e); clippedHit(left - 7, cy - 11, width + 14, 22,
            new Runnable() { @Override public void run() { draggingSlider = new Slider(left, width, update); } }, null);
    }
    void paletteHit(float x, float y, float width, float height, final FractionUpdate update) {
        // Lets other views turn any rectangle into a horizontal drag. Fractions are measured
        // across its width from its left edge.
        clippedHit(x, y, width, height, new Runnable() {
            @Override public void run() { draggingSlider = new Slider(x, width, update); }
        }, null);
    }
    private static void sliderKnob(Renderer r, float cx, float cy, int color, float e) {
        r.rounded(cx - 7, cy - 7, 14, 14, 999, Theme.fade(color, e));
        r.ring(cx - 7, cy - 7, 14, 14, 999, 2, Theme.fade(0xffffffff, e));
    }
    private void drawKeybind(Renderer r, AnimState anims, String label, int key, boolean capture, Runnable activate,
            float left, float top, float width, float mx, float my, float e) {
        // While capturing, the button shows a prompt instead of the bound key. The prompt mentions
        // buttons only when the setting allows the mouse.
        String value = keyName(key);
        if (capture) value = capturingSettingKey != null && capturingSettingKey.allowsMouse() ? "Press key or button" : "Press a key";
        float buttonW = Math.min(width * 0.58f, Math.max(78, r.label.width(value) + 24));
        float buttonX = left + width - buttonW; fieldLabel(r, label, left, top, width - buttonW - 10, 48, e);
        presetButton(r, anims, "bind:" + label, value, buttonX, top + 10, buttonW, 28, mx, inBody(my) ? my : -1, capture, e);
        clippedHit(buttonX, top + 10, buttonW, 28, activate, null);
    }
    void presetButton(Renderer r, AnimState anims, String id, String label, float x, float y,
            float w, float h, float mx, float my, boolean active, float e) {
        // Hover fades over time per `id`, so buttons need ids that stay the same from frame to
        // frame to animate.
        float hover = hover(anims, id, contains(mx, my, x, y, w, h));
        boolean classic = gui.style.isClassic();
        int fill = classic ? Theme.fade(0x0affffff, hover) : Theme.mix(0xee202b36, 0xff202020, hover),
            text = Theme.mix(classic ? 0xffaaaaaa : 0xffd2dbdf, 0xffffffff, hover);
        r.rounded(x, y, w, h, 6, Theme.fade(active ? r.theme.accentSoft() : fill, e));
        r.ring(x, y, w, h, 6, 1, Theme.fade(active ? Theme.alpha(r.theme.accent(), 0.55f) : 0x14ffffff, e));
        r.menuTextCentered(r.label, r.label.ellipsis(label, w - 10), x, y, w, h, Theme.fade(active ? r.theme.accent() : text, e));
    }
    private static void fieldLabel(Renderer r, String label, float x, float y, float width, float height, float e) {
        r.menuText(r.body, r.body.ellipsis(label, width), x, y + (height - r.body.drawHeight) / 2, Theme.fade(0xffffffff, e));
    }
    private static void fieldValue(Renderer r, String label, String value, float x, float y, float width, float e) {
        // The value may take at most 55% of the row. The label gets what is left minus an 8-unit
        // gap.
        String shown = r.value.ellipsis(value, width * 0.55f); float valueWidth = r.value.width(shown);
        fieldLabel(r, label, x, y, width - valueWidth - 8, 32, e);
        r.menuText(r.value, shown, x + width - valueWidth, y + (32 - r.value.drawHeight) / 2, Theme.fade(0xffaaaaaa, e));
    }
    private static float switchAmount(AnimState anims, String key, boolean on) {
        // Eases each switch toward on or off under its own key, so a toggle slides instead of
        // jumping.
        return anims.approach("switch:" + key, on ? 1 : 0, 20f);
    }
    private void drawSwitch(Renderer r, float x, float y, float amount, float e) {
        boolean classic = gui.style.isClassic();
        int offTrack = classic ? 0x24ffffff : 0xff495360, onTrack = classic ? r.theme.accent()
            : Theme.mix(r.theme.accent(), 0xff000000, 0.18f);
        int knob = classic ? Theme.mix(0xffffffff, r.theme.onAccent(), amount) : 0xffffffff;
        r.rounded(x, y, SWITCH_W, SWITCH_H, 999, Theme.fade(Theme.mix(offTrack, onTrack, amount), e));
        // The knob travels `SWITCH_W` − 20 = 16 units, from x + 3 to x + 19. Its 14-unit width
        // then ends 3 units from the right edge.
        r.rounded(x + 3 + (SWITCH_W - 20) * amount, y + 3, 14, 14, 999, Theme.fade(knob, e));
    }
    private void drawScrollbar(Renderer r, float x, Scroll scroll, float e) {
        // Not drawn when nothing scrolls or the body is under 12 units tall.
        float height = bodyBottom - bodyTop; if (scroll.max <= 0 || height < 12) return;
        // The thumb is sized by visible over total content. A 400-tall body with 400 of overflow
        // gives 400 × 400 / 800 = 200. It is never smaller than 12.
        float thumb = Math.max(12, height * height / (height + scroll.max)); boolean flat = gui.style.isClassic();
        float radius = flat ? 2 : 3;
        r.rounded(x, bodyTop, radius, height, radius / 2, Theme.fade(0x14ffffff, e));
        r.rounded(x, bodyTop + (height - thumb) * scroll.position / scroll.max, radius, thumb,
            radius / 2, Theme.fade(flat ? 0xffaaaaaa : r.theme.accent(), e));
    }
    /**
     * The bottom edge is excluded, matching `contains`.
     */
    private boolean inBody(float my) { return my >= bodyTop && my < bodyBottom; }
    void clippedHit(float x, float y, float w, float h, Runnable left, Runnable right) {
        // Clips the hit to the body band so rows scrolled out of view do not take clicks. A
        // 28-tall hit at y 60 with `bodyTop` 70 keeps only 70 to 88, and a hit fully outside the
        // band is dropped.
        float s = Math.max(y, bodyTop), en = Math.min(y + h, bodyBottom);
        if (s < en) hits.add(new Hit(x, s, w, en - s, left, right));
    }

    private static float hover(AnimState anims, String part, boolean over) {
        // A new key starts at 0, so a control under the pointer on its first frame fades in
        // instead of appearing fully lit.
        String key = "hover:" + part; if (!anims.has(key)) anims.set(key, 0);
        return anims.approach(key, over ? 1 : 0, 22f);
    }
    /**
     * Limits to 0..max. A negative max gives 0.
     */
    private static float clamp(float value, float max) { return Math.max(0, Math.min(value, max)); }
    /**
     * Inclusive at the left and top edges, exclusive at the right and bottom, so adjacent
     * rectangles never both claim a point.
     */
    private static boolean contains(float mx, float my, float x, float y, float w, float h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
    private String keyName(int key) {
        // The input backend the game serves names keys where there is one.
        neutron.spi.InputBackend input = modules.game() == null ? null
                : modules.game().feature(neutron.spi.InputBackend.class).orElse(null);
        if (input != null) return input.displayName(key);
        // 0 is "None", codes -100 to -1 are mouse buttons numbered from 1 (-99 shows as "Button
        // 2"), and 0 to 255 use LWJGL's key names with a numeric fallback. Anything else is shown
        // as a number.
        if (key == 0) return "None";
        if (key == 54) return "Right Shift"; if (key == 42) return "Left Shift";
        if (key >= -100 && key < 0) return "Button " + (key + 101);
        if (key >= 0 && key < 256) { String name = Keyboard.getKeyName(key); return name == null ? "Key " + key : name; }
        return "Key " + key;
    }

    /**
     * One clickable rectangle for the current frame. `left` and `right` are the actions for the
     * left and right buttons, and either may be null.
     */
    private static class Hit {
        final float x, y, w, h; final Runnable left, right;
        Hit(float x, float y, float w, float h, Runnable left, Runnable right) { this.x=x; this.y=y; this.w=w; this.h=h; this.left=left; this.right=right; }
    }
    /**
     * Marks a text field without actions. `mouseClicked` recognises it and places the caret using
     * the stored font.
     */
    private static final class TextHit extends Hit {
        final StringSetting setting; final FontRenderer font;
        TextHit(float x, float y, float w, float h, StringSetting setting, FontRenderer font) {
            super(x, y, w, h, null, null); this.setting=setting; this.font=font;
        }
    }
    /**
     * `jump` sets the position with no easing. `update` clamps both values to the new limit, then
     * closes 1 − e^(−20·dt) of the gap: about 28% per frame at 60 fps. It snaps once within 0.25.
     */
    private static final class Scroll {
        float position, target, max;
        void jump(float value) { position = target = value; }
        void update(float limit, float dt) {
            max = Math.max(0, limit); target = clamp(target, max); position = clamp(position, max);
            position += (target - position) * (1 - (float)Math.exp(-20 * dt));
            if (Math.abs(target - position) < 0.25f) position = target;
        }
    }
    /**
     * Receives a 0..1 fraction from a slider drag.
     */
    interface FractionUpdate { void set(float fraction); }
    /**
     * `hsv` uses the 0..1 ranges from `Color.RGBtoHSB`, so the hue is multiplied by 360 to get
     * degrees. `rgb` records the last color written, so `drawColor` can notice outside changes.
     */
    private static final class ColorPicker {
        final ColorSetting setting; final float[] hsv; int rgb;
        ColorPicker(ColorSetting setting) {
            this.setting = setting; rgb = setting.get();
            hsv = Color.RGBtoHSB(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, null);
        }
        void set(int axis, float fraction) {
            // Each edit rebuilds the RGB from all three components and writes it straight into the
            // setting.
            hsv[axis] = fraction; rgb = Theme.hsv(hsv[0] * 360, hsv[1], hsv[2]); setting.set(rgb);
        }
    }
    /**
     * Keeps the track geometry from when the drag started, in menu units. That is why `layout`
     * drops the slider when the projection changes.
     */
    private static final class Slider {
        final float x, width; final FractionUpdate update;
        Slider(float x, float width, FractionUpdate update) { this.x=x; this.width=width; this.update=update; }
        /**
         * Converts pointer x into a clamped fraction of the track. With x 100 and width 200, a
         * pointer at 150 gives 0.25, and one past either end gives 0 or 1.
         */
        void update(float mx) { update.set(Theme.clamp01((mx - x) / width)); }
    }
}
