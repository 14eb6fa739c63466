/*
 * The menu's look: window, tile, border and scrim colours, corner radii and the menu scale, plus
 * the preset they came from. Selecting a preset sets every value and the theme's accent; changing
 * any of them by hand makes the preset "Custom" while base keeps the preset it started from, which
 * decides between the classic and the modern layout.
 */
package neutron.core.ui.theme;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.Setting;

public final class MenuStyle {
    public static final String CUSTOM = "Custom";
    /** Preset names in the order the Interface page offers them. */
    public static final List<String> PRESETS = Collections.unmodifiableList(Arrays.asList("Modern", "Classic"));

    public final BoolSetting autoScale = new BoolSetting("Auto ClickGUI Scale", true);
    public final NumberSetting scale = new NumberSetting("ClickGUI Scale", 0.5, 2, 0.05, 1);
    public final ColorSetting window = new ColorSetting("Window Color", 0xF2141414);
    public final ColorSetting tile = new ColorSetting("Tile Color", 0xFF202020);
    public final ColorSetting border = new ColorSetting("Border Color", 0x14FFFFFF);
    public final ColorSetting scrim = new ColorSetting("Backdrop Color", 0x80000000);
    public final NumberSetting windowRadius = new NumberSetting("Window Radius", 0, 24, 1, 12);
    public final NumberSetting tileRadius = new NumberSetting("Tile Radius", 0, 16, 1, 6);
    /** Kept apart from settings, so it never marks the preset as custom. */
    public final BoolSetting reopenModuleSettings = new BoolSetting("Reopen Module Settings", true);

    /** The style values Config stores and the Interface page lists. */
    public final List<Setting<?>> settings = Collections.unmodifiableList(Arrays.<Setting<?>>asList(
            autoScale, scale, window, tile, border, scrim, windowRadius, tileRadius));

    private String preset = "Modern";
    private String base = "Modern";

    public String preset() {
        return preset;
    }

    public String base() {
        return base;
    }

    public boolean isClassic() {
        return "Classic".equals(base);
    }

    public void markCustom() {
        preset = CUSTOM;
    }

    /** Sets every style value and the accent for a known preset; unknown names change nothing. */
    public void selectPreset(String name, Theme theme) {
        boolean classic = "Classic".equals(name);
        if (!classic && !"Modern".equals(name)) return;
        autoScale.set(!classic);
        scale.set(1.0);
        window.set(classic ? 0xE60C0F12 : 0xF2141414);
        tile.set(classic ? 0xFF1A1F24 : 0xFF202020);
        border.set(classic ? 0x26FFFFFF : 0x14FFFFFF);
        scrim.set(classic ? 0x66000000 : 0x80000000);
        windowRadius.set(classic ? 6.0 : 12.0);
        tileRadius.set(classic ? 4.0 : 6.0);
        theme.accentSetting().set(Theme.accentAt(classic ? 145 : 200));
        preset = name;
        base = name;
    }

    /** Restores stored names; values that are not a preset name (or Custom for preset) are ignored. */
    public void restorePreset(Object storedPreset, Object storedBase) {
        if (PRESETS.contains(storedBase)) base = (String) storedBase;
        if (PRESETS.contains(storedPreset) || CUSTOM.equals(storedPreset)) preset = (String) storedPreset;
    }
}
