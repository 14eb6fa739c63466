/*
 * The module grid's filters beside the category: a mode that shows all, only enabled or only
 * favorite modules, the favorite module names, and whether search also looks through module
 * descriptions and settings. load and save keep them in the menu's "gui" section as "filter",
 * "favorites" and "searchSettings".
 */
package neutron.core.portable.menu;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import neutron.core.module.settings.BoolSetting;

public final class ModuleFilters {
    public enum Mode {
        ALL("All"), ENABLED("Enabled"), FAVORITES("Favorites");

        /** The entry the filter rail and dropdown show. */
        public final String label;

        Mode(String label) {
            this.label = label;
        }
    }

    /** Listed on the Interface page; when on, search matches descriptions and settings too. */
    public final BoolSetting searchSettings = new BoolSetting("Search Settings", true);

    private Mode mode = Mode.ALL;
    private final Set<String> favorites = new LinkedHashSet<String>();

    /** The mode with this label; null for null or any other text, such as a category name. */
    public static Mode named(String label) {
        for (Mode mode : Mode.values()) {
            if (mode.label.equals(label)) return mode;
        }
        return null;
    }

    public Mode mode() {
        return mode;
    }

    /** Picking the active mode again goes back to ALL; ALL always stays ALL. */
    public void toggleFilter(Mode next) {
        mode = mode == next ? Mode.ALL : next;
    }

    /** The dropdown button's text for the chosen category display name (null for all). */
    public String label(String category) {
        if (mode == Mode.ALL) return category == null ? "All categories" : category;
        return category == null ? mode.label : category + " / " + mode.label;
    }

    /** The empty search box's hint: the longest wording that fits at about 7 units a character. */
    public String searchHint(float width) {
        String hint = searchSettings.isOn() ? "Search modules and settings" : "Search modules";
        return hint.length() * 7 <= width ? hint : "Search";
    }

    public boolean favorite(String module) {
        return favorites.contains(module);
    }

    public void toggleFavorite(String module) {
        if (!favorites.remove(module)) favorites.add(module);
    }

    /** Whether a module with this name and state passes the mode. */
    public boolean matches(String module, boolean enabled) {
        switch (mode) {
            case ENABLED: return enabled;
            case FAVORITES: return favorites.contains(module);
            default: return true;
        }
    }

    /** Keys of the wrong type keep the current values; favorites keep only their strings. */
    public void load(Map<String, Object> gui) {
        Object filter = gui.get("filter");
        for (Mode stored : Mode.values()) {
            if (stored.name().equals(filter)) mode = stored;
        }
        if (gui.get("favorites") instanceof List) {
            favorites.clear();
            for (Object name : (List<?>) gui.get("favorites")) {
                if (name instanceof String) favorites.add((String) name);
            }
        }
        searchSettings.fromJson(gui.get("searchSettings"));
    }

    public void save(Map<String, Object> gui) {
        gui.put("filter", mode.name());
        gui.put("favorites", new ArrayList<String>(favorites));
        gui.put("searchSettings", searchSettings.toJson());
    }
}
