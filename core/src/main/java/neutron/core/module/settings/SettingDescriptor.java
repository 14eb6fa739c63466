/*
 * A read-only description of one setting for search and for the runtime manifest: its name, kind,
 * current and default value, the kind's limits or choices, and the presentation given through
 * Setting.describe. toJson gives the ordered map RuntimeManifest and NamedProfiles write.
 */
package neutron.core.module.settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

public final class SettingDescriptor {
    /**
     * Menu help for a setting: an optional label, a description, the group it is listed under,
     * extra search keywords and an optional condition for showing it.
     */
    public static final class Presentation {
        static final Presentation NONE = new Presentation("", "", "", Collections.<String>emptyList(), null);

        public final String label;
        public final String description;
        public final String group;
        public final List<String> keywords;
        public final Visibility visibleWhen;

        public Presentation(String label, String description, String group, List<String> keywords,
                            Visibility visibleWhen) {
            this.label = label;
            this.description = description;
            this.group = group;
            this.keywords = Collections.unmodifiableList(new ArrayList<>(keywords));
            this.visibleWhen = visibleWhen;
        }
    }

    /** Shows a setting only while another setting of the same module holds the given value. */
    public static final class Visibility {
        public final String setting;
        public final Object value;

        public Visibility(String setting, Object value) {
            this.setting = setting;
            this.value = value;
        }

        /** values maps a setting name to its current value, or null when there is no such setting. */
        public boolean matches(Function<String, Object> values) {
            return Objects.equals(values.apply(setting), value);
        }
    }

    public final Setting<?> setting;
    public final String key;
    public final Presentation presentation;

    private SettingDescriptor(Setting<?> setting) {
        this.setting = setting;
        this.key = setting.getName();
        this.presentation = setting.presentation();
    }

    public static SettingDescriptor of(Setting<?> setting) {
        return new SettingDescriptor(setting);
    }

    /** Secret text leaves out both values. */
    public Map<String, Object> toJson() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("name", key);
        json.put("type", type());
        boolean secret = setting instanceof StringSetting && ((StringSetting) setting).isSecret();
        if (!secret) {
            json.put("value", setting.toJson());
            json.put("default", setting.defaultValue());
        }
        if (setting instanceof NumberSetting) {
            NumberSetting number = (NumberSetting) setting;
            json.put("min", number.getMin());
            json.put("max", number.getMax());
            json.put("step", number.getStep());
        } else if (setting instanceof ModeSetting) {
            json.put("modes", new ArrayList<Object>(((ModeSetting) setting).getModes()));
        } else if (setting instanceof StringSetting) {
            json.put("maxLength", ((StringSetting) setting).getMaxLength());
        }
        if (!presentation.description.isEmpty()) json.put("description", presentation.description);
        if (!presentation.group.isEmpty()) json.put("group", presentation.group);
        return json;
    }

    private String type() {
        if (setting instanceof BoolSetting) return "bool";
        if (setting instanceof NumberSetting) return "number";
        if (setting instanceof ModeSetting) return "mode";
        if (setting instanceof ColorSetting) return "color";
        if (setting instanceof KeybindSetting) return "keybind";
        return "string";
    }
}
