/*
 * Turns the game's pack list into a view that can be sorted by name or recency, cut to compatible
 * packs and filtered by a substring. Caching works in two stages. The ordered Pack list is rebuilt
 * only when the list contents, sort or flag change, and the filtered entries only when the query
 * changes. A rebuild nulls query to force a refilter.
 */
package neutron.core.module.mods.packorganizer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

/** Caches a sorted and filtered projection of the pack list. */
final class PackListView {
    enum Sort { VANILLA, NAME, RECENT }

    private static final Pattern FORMATTING = Pattern.compile("(?i)§[0-9A-FK-OR]");
    /**
     * Null names sort last; BY_RECENT puts the newest first and breaks ties by name.
     */
    private static final Comparator<Pack> BY_NAME = Comparator.comparing(
            pack -> pack.name, Comparator.nullsLast(Comparator.naturalOrder()));
    private static final Comparator<Pack> BY_RECENT =
            Comparator.comparingLong((Pack pack) -> pack.modified).reversed().thenComparing(BY_NAME);

    private List<?> source;
    private List<Pack> ordered;
    private List<?> visible;
    private Sort sort;
    private boolean showIncompatible;
    private String query;

    /**
     * Returns the vanilla list untouched for the default state. Otherwise it returns
     * the sorted, filtered entries, cached until the inputs change.
     */
    List<?> project(List<?> displayOrder, String filter, Sort mode,
                    boolean incompatible, Function<Object, Pack> describe) {
        // The default state returns the caller's own list and drops the cache.
        if (filter.isEmpty() && incompatible && mode == Sort.VANILLA) {
            clear();
            return displayOrder;
        }
        // Compares contents with the copy kept in source, so changes to the caller's list are
        // noticed; a different describe result for an unchanged list is not.
        if (!displayOrder.equals(source) || sort != mode || showIncompatible != incompatible) {
            List<Pack> rebuilt = new ArrayList<>(displayOrder.size());
            for (Object entry : displayOrder) {
                Pack pack = describe.apply(entry);
                if (incompatible || pack.compatible) rebuilt.add(pack);
            }
            // Vanilla mode keeps display order, and because List.sort is stable, entries with
            // equal keys keep it too.
            if (mode != Sort.VANILLA) rebuilt.sort(mode == Sort.NAME ? BY_NAME : BY_RECENT);
            ordered = rebuilt;
            source = new ArrayList<>(displayOrder);
            sort = mode;
            showIncompatible = incompatible;
            query = null;
        }
        if (!filter.equals(query)) {
            List<Object> matches = new ArrayList<>();
            for (Pack pack : ordered) {
                // contains is case-sensitive against the normalized names, so a filter from
                // normalizeQuery matches: "pack" finds "§aMy Pack". An empty filter or a null name
                // always matches.
                if (pack.name == null || pack.name.contains(filter)) matches.add(pack.entry);
            }
            visible = matches;
            query = filter;
        }
        return visible;
    }

    void clear() {
        source = null;
        ordered = null;
        visible = null;
        query = null;
    }

    static String normalizeQuery(String raw) {
        return normalize(raw).trim();
    }

    private static String normalize(String raw) {
        return FORMATTING.matcher(raw).replaceAll("").toLowerCase(Locale.ROOT);
    }

    /** Describes one pack entry; name has formatting codes stripped and is lowercased. */
    static final class Pack {
        final Object entry;
        final String name;
        final long modified;
        final boolean compatible;

        Pack(Object entry, String name, long modified, boolean compatible) {
            this.entry = entry;
            this.name = name == null ? null : normalize(name);
            this.modified = modified;
            this.compatible = compatible;
        }
    }
}
