/*
 * Builds the ordered key-value form of a module that RuntimeManifest turns into JSON, including
 * each setting's own JSON form.
 */
package neutron.core.module;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import neutron.core.module.settings.Setting;
import neutron.core.module.settings.SettingDescriptor;

public final class ModuleDescriptor {
    private ModuleDescriptor() {}

    public static Map<String, Object> describe(Module module) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("name", module.getName());
        entry.put("description", module.getDescription());
        entry.put("category", module.getCategory().display());
        // Reports the active state; RuntimeManifest replaces it with the configured state for
        // registered modules.
        entry.put("enabled", module.isEnabled());
        entry.put("keybind", module.getKeybind());
        List<Object> settings = new ArrayList<>();
        for (Setting<?> setting : module.getSettings()) {
            settings.add(SettingDescriptor.of(setting).toJson());
        }
        entry.put("settings", settings);
        return entry;
    }
}
