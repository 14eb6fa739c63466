/*
 * Finds settings by a search query across a module catalog. Each setting is scored by where the
 * query appears: its name or label exactly, at the start, at the start of a word, anywhere, then
 * in its keywords, group or description. Matches come back best score first, in catalog and
 * setting order within a score. An empty query finds nothing.
 */
package neutron.core.portable.menu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BiPredicate;
import java.util.function.Function;

import neutron.core.module.settings.SettingDescriptor;

public final class ModuleSearch {
    /** One matching setting and the module it belongs to. */
    public static final class Match<M> {
        public final M module;
        public final SettingDescriptor setting;
        final int score;

        Match(M module, SettingDescriptor setting, int score) {
            this.module = module;
            this.setting = setting;
            this.score = score;
        }
    }

    private ModuleSearch() {
    }

    /** query is expected trimmed and lower-case; accept can leave out settings before scoring. */
    public static <M> List<Match<M>> settings(String query, List<M> catalog, Function<M, String> name,
                                              Function<M, List<SettingDescriptor>> definitions,
                                              BiPredicate<M, SettingDescriptor> accept) {
        if (query.isEmpty()) return Collections.emptyList();
        List<Match<M>> matches = new ArrayList<Match<M>>();
        for (M module : catalog) {
            for (SettingDescriptor setting : definitions.apply(module)) {
                if (!accept.test(module, setting)) continue;
                int score = score(query, setting);
                if (score >= 0) matches.add(new Match<M>(module, setting, score));
            }
        }
        // List.sort is stable, so equal scores keep catalog order.
        matches.sort((a, b) -> Integer.compare(a.score, b.score));
        return matches;
    }

    /** Lower is better; -1 when the query appears nowhere. */
    static int score(String query, SettingDescriptor setting) {
        int best = Math.min(text(query, setting.key), text(query, setting.presentation.label));
        if (best < Integer.MAX_VALUE) return best;
        for (String keyword : setting.presentation.keywords) if (lower(keyword).contains(query)) return 4;
        if (lower(setting.presentation.group).contains(query)) return 5;
        if (lower(setting.presentation.description).contains(query)) return 6;
        return -1;
    }

    private static int text(String query, String text) {
        String value = lower(text);
        if (value.isEmpty()) return Integer.MAX_VALUE;
        if (value.equals(query)) return 0;
        if (value.startsWith(query)) return 1;
        if (value.contains(" " + query)) return 2;
        return value.contains(query) ? 3 : Integer.MAX_VALUE;
    }

    private static String lower(String text) {
        return text == null ? "" : text.toLowerCase(Locale.ROOT);
    }
}
