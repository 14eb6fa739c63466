/*
 * The user's interface scale, in percent, laid on top of the menu's own scale and the HUD editor's
 * chrome. factor gives it as a multiplier; editor gives the HUD editor's chrome scale for a
 * framebuffer size. load and save keep it in the menu's "gui" section as "interfaceScale".
 */
package neutron.core.portable.ui;

import java.util.Map;

import neutron.core.module.settings.NumberSetting;

public final class InterfaceScale {
    /** Shown on the Interface page with a '%' after its value. */
    public final NumberSetting percent = new NumberSetting("Interface Scale", 50, 200, 5, 100);

    /** 100% gives 1. */
    public float factor() {
        return percent.getFloat() / 100f;
    }

    /**
     * Chrome units per framebuffer pixel: 1 up to 960×540, growing with the smaller of the two
     * ratios beyond that (2 at 1920×1080), times the factor.
     */
    public static float editor(float factor, int width, int height) {
        return Math.max(1f, Math.min(width / 960f, height / 540f)) * factor;
    }

    /** A missing or non-numeric value keeps the current one. */
    public void load(Map<String, Object> gui) {
        percent.fromJson(gui.get("interfaceScale"));
    }

    public void save(Map<String, Object> gui) {
        gui.put("interfaceScale", percent.toJson());
    }
}
