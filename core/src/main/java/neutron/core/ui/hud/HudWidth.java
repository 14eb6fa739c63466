/*
 * Background width limits per HUD module: the smallest width the slider allows and the width a
 * module starts with. Modules that show longer text start wider.
 */
package neutron.core.ui.hud;

import java.util.HashMap;
import java.util.Map;

public final class HudWidth {
    private static final double MINIMUM = 20, DEFAULT = 70;
    private static final Map<String, Double> DEFAULTS = new HashMap<>();

    static {
        DEFAULTS.put("Coordinates", 110.0);
        DEFAULTS.put("Server Address", 120.0);
        DEFAULTS.put("Potion Effects", 120.0);
        DEFAULTS.put("Armor Status", 90.0);
        DEFAULTS.put("Keystrokes", 80.0);
        DEFAULTS.put("Playtime", 90.0);
    }

    private HudWidth() {}

    public static double minimum(String moduleName) {
        return MINIMUM;
    }

    public static double defaultValue(String moduleName) {
        return DEFAULTS.getOrDefault(moduleName, DEFAULT);
    }
}
