/*
 * Produces the module and setting lists the menu shows, in two stages. The costly matching stage
 * covers module names, descriptions when settings search is on, and setting matches from
 * ModuleSearch. It runs again only when the catalog, the input text or the settings-search flag
 * changes. The cheap stage runs on every update and keeps matches that pass the category, the menu
 * filters, the dedicated-module exclusion and each setting's visibility condition. modules(),
 * settings() and searching() reflect the last update, and the lists they return are reused and
 * refilled by the next one.
 */
package neutron.core.ui.clickgui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.Setting;
import neutron.core.module.settings.SettingDescriptor;
import neutron.core.portable.menu.MenuRail;
import neutron.core.portable.menu.ModuleFilters;
import neutron.core.portable.menu.ModuleSearch;

/**
 * Caches module and setting search results for the menu. The category is not part of the cached
 * search state: choosing a category changes only visibility while keeping the descriptor cache and
 * matches warm.
 *
 * @implNote Non-thread-safe render-thread cache; {@link #invalidate()} drops all cached state.
 */
final class ModuleCatalogSearch {
    /**
     * A private copy, compared element by element in order on each update, so a reordered list
     * also counts as a change.
     */
    private List<Module> catalog = Collections.emptyList();
    /**
     * Keyed by module identity and filled lazily. It is cleared whenever the catalog changes, so
     * it never holds modules that have left it.
     */
    private final Map<Module, List<SettingDescriptor>> definitions = new IdentityHashMap<>();
    /**
     * Null until the first update and after invalidate. Since input.equals(null) is false, this
     * forces matching to run.
     */
    private String input;
    private boolean searchSettings;
    private String query = "";

    private final List<Module> matchedModules = new ArrayList<>();
    private List<ModuleSearch.Match<Module>> matchedSettings = Collections.emptyList();
    private final List<Module> visibleModules = new ArrayList<>();
    private final List<ModuleSearch.Match<Module>> visibleSettings = new ArrayList<>();

    void update(
            String input,
            List<Module> modules,
            Category category,
            ModuleFilters filters) {
        boolean catalogChanged = !catalog.equals(modules);
        if (catalogChanged) {
            catalog = new ArrayList<>(modules);
            definitions.clear();
        }
        // Matches are recomputed only when the catalog, the input or the settings-search flag changes.
        if (catalogChanged
                || !input.equals(this.input)
                || searchSettings != filters.searchSettings.isOn()) {
            searchSettings = filters.searchSettings.isOn();
            this.input = input;
            // Blank input such as "  " trims to an empty query. That matches no modules, and
            // searching() reports false, so the whole catalog is shown.
            query = input.trim().toLowerCase(Locale.ROOT);
            matchedModules.clear();
            if (!query.isEmpty()) {
                for (Module module : catalog) {
                    if (module.getName().toLowerCase(Locale.ROOT).contains(query)
                            || (searchSettings
                                    && module.getDescription()
                                            .toLowerCase(Locale.ROOT)
                                            .contains(query))) {
                        matchedModules.add(module);
                    }
                }
            }
            // Every setting is accepted here. Visibility conditions depend on current setting
            // values, so they are checked in the per-update stage instead of being cached.
            matchedSettings =
                    searchSettings
                            ? ModuleSearch.settings(
                                    query,
                                    catalog,
                                    Module::getName,
                                    this::definitions,
                                    (candidate, setting) -> true)
                            : Collections.emptyList();
        }

        // Rebuilt on every call, so changing the category or a filter takes effect without
        // matching again.
        visibleModules.clear();
        for (Module module : searching() ? matchedModules : catalog) {
            if (includes(module, category, filters)) visibleModules.add(module);
        }
        visibleSettings.clear();
        for (ModuleSearch.Match<Module> match : matchedSettings) {
            // A setting match is shown only when its module passes the same filters as the module
            // list and its visibility condition holds.
            if (includes(match.module, category, filters)
                    && settingVisible(match.module, match.setting)) visibleSettings.add(match);
        }
    }

    private static boolean includes(
            Module module, Category category, ModuleFilters filters) {
        // Modules that have their own rail link never appear here. A null category means all
        // categories.
        return !MenuRail.Link.dedicatedModule(module.getName())
                && (category == null || module.getCategory() == category)
                && filters.matches(module.getName(), module.isEnabled());
    }

    private List<SettingDescriptor> definitions(Module module) {
        // Descriptors for a module are built once and reused until the catalog changes or
        // invalidate is called.
        return definitions.computeIfAbsent(
                module,
                selected -> {
                    List<SettingDescriptor> result = new ArrayList<>();
                    for (Setting<?> setting : selected.getSettings())
                        result.add(SettingDescriptor.of(setting));
                    return result;
                });
    }

    private static boolean settingVisible(Module module, SettingDescriptor definition) {
        SettingDescriptor.Visibility condition = definition.presentation.visibleWhen;
        return condition == null
                || condition.matches(
                        key -> {
                            Setting<?> setting = module.getSetting(key);
                            return setting == null ? null : setting.get();
                        });
    }

    void invalidate() {
        catalog = Collections.emptyList();
        definitions.clear();
        // Resetting the input forces the next update to match again, even for the same text. query
        // is left as it was, so searching() keeps its last answer until then.
        input = null;
        matchedModules.clear();
        matchedSettings = Collections.emptyList();
        visibleModules.clear();
        visibleSettings.clear();
    }

    boolean searching() {
        return !query.isEmpty();
    }

    List<Module> modules() {
        // The live list, not a copy. It changes on the next update.
        return visibleModules;
    }

    List<ModuleSearch.Match<Module>> settings() {
        return visibleSettings;
    }
}
