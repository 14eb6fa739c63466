/*
 * Moves the Ping HUD's stored settings from the older form to the template form: the old
 * "Show ms" toggle becomes a Text Format with or without the {unit} field, unless a Text Format is
 * already stored.
 */
package neutron.core.ui.hud;

import java.util.Map;

public final class PingText {
    private PingText() {}

    public static void migrate(Map<String, Object> settings) {
        Object showUnit = settings.remove("Show ms");
        if (!(showUnit instanceof Boolean) || settings.containsKey("Text Format")) return;
        settings.put("Text Format", (Boolean) showUnit ? "{label}: {value}{unit}" : "{label}: {value}");
    }
}
