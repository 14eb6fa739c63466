/*
 * Keeps the pack selection screen's available list filtered by a search query, optionally limited
 * to compatible packs and sorted by name or by pack file modification time. update is meant to be
 * called repeatedly. It checks that the open screen uses the client's own pack repository and
 * finds a search box, either the screen's own or one added by AddedSearch. It skips all work when
 * the screen, first row, sort, show flag and raw query match the last call. Otherwise it rebuilds
 * rows from the model's unselected entries, pushes them back into the list and records that state
 * for the next comparison.
 */
package neutron.adapter.common.binding;

import java.lang.invoke.MethodHandle;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import neutron.spi.port.PackOrganizerAccess;

/**
 * Implements {@link PackOrganizerAccess} against the pack selection screen.
 * When {@code addSearch} is set, the port adds its own {@code EditBox} to the
 * screen and refreshes the available list through the screen; otherwise it
 * reads the screen's existing search box and rebuilds the lists itself.
 */
public final class PackOrganizerPort implements PackOrganizerAccess {
    /**
     * Looked up again on every update and restore, so the port never holds on to a screen that has
     * since been closed.
     */
    private final Supplier<Object> current;
    private final Object client;
    private final Class<?> screenType;
    private final Class<?> packRow;
    private final MethodHandle resourceRepository;
    private final MethodHandle model;
    private final MethodHandle repository;
    private final MethodHandle available;
    private final MethodHandle selected;
    private final MethodHandle search;
    private final MethodHandle directory;
    private final MethodHandle value;
    private final MethodHandle unselected;
    private final MethodHandle active;
    private final MethodHandle children;
    private final MethodHandle highlight;
    private final MethodHandle pack;
    private final MethodHandle refresh;
    private final MethodHandle nativeFilter;
    private final MethodHandle title;
    private final MethodHandle text;
    private final MethodHandle id;
    private final MethodHandle compatibility;
    private final MethodHandle compatible;
    private final AddedSearch added;
    private Object screen;
    /**
     * First row of the available list after the last rebuild; if a different row is first, the
     * list was refilled elsewhere and update has to apply its projection again.
     */
    private Object header;
    private Sort lastSort;
    private String lastQuery;
    private boolean lastShow;
    /**
     * Matches a section sign followed by one color or style code, ignoring case; normalize removes
     * these so titles compare as plain text.
     */
    private static final Pattern FORMATTING = Pattern.compile("(?i)§[0-9A-FK-OR]");

    /**
     * addSearch picks one of two binding sets: with it, search, highlight, refresh and
     * nativeFilter stay null and AddedSearch's handles are used; without it, added is null and
     * those four are bound.
     */
    public PackOrganizerPort(MemberBindings bindings, Object client, Supplier<Object> current, boolean addSearch) {
        this.client = client;
        this.current = current;
        screenType = bindings.type("net/minecraft/client/gui/screens/packs/PackSelectionScreen");
        added = addSearch ? new AddedSearch(bindings) : null;
        packRow = bindings.type("net/minecraft/client/gui/screens/packs/TransferableSelectionList$PackEntry");
        resourceRepository = bindings.bind(
                "net/minecraft/client/Minecraft#getResourcePackRepository()"
                        + "Lnet/minecraft/server/packs/repository/PackRepository;",
                MemberBindings.Kind.VIRTUAL);
        model = bindings.bind(
                "net/minecraft/client/gui/screens/packs/PackSelectionScreen#model",
                MemberBindings.Kind.GET);
        repository = bindings.bind(
                "net/minecraft/client/gui/screens/packs/PackSelectionModel#repository",
                MemberBindings.Kind.GET);
        available = bindings.bind(
                "net/minecraft/client/gui/screens/packs/PackSelectionScreen#availablePackList",
                MemberBindings.Kind.GET);
        selected = bindings.bind(
                "net/minecraft/client/gui/screens/packs/PackSelectionScreen#selectedPackList",
                MemberBindings.Kind.GET);
        search = addSearch ? null : bindings.bind(
                "net/minecraft/client/gui/screens/packs/PackSelectionScreen#search",
                MemberBindings.Kind.GET);
        directory = bindings.bind(
                "net/minecraft/client/gui/screens/packs/PackSelectionScreen#packDir",
                MemberBindings.Kind.GET);
        value = bindings.bind("net/minecraft/client/gui/components/EditBox#getValue()Ljava/lang/String;",
                MemberBindings.Kind.VIRTUAL);
        unselected = bindings.bind(
                "net/minecraft/client/gui/screens/packs/PackSelectionModel#getUnselected()Ljava/util/stream/Stream;",
                MemberBindings.Kind.VIRTUAL);
        active = bindings.bind(
                "net/minecraft/client/gui/screens/packs/PackSelectionModel#getSelected()Ljava/util/stream/Stream;",
                MemberBindings.Kind.VIRTUAL);
        children = bindings.bind("net/minecraft/client/gui/components/AbstractSelectionList#children()Ljava/util/List;",
                MemberBindings.Kind.VIRTUAL);
        highlight = addSearch ? null : bindings.bind(
                "net/minecraft/client/gui/components/AbstractSelectionList#getSelected()"
                        + "Lnet/minecraft/client/gui/components/AbstractSelectionList$Entry;",
                MemberBindings.Kind.VIRTUAL);
        pack = bindings.bind(
                "net/minecraft/client/gui/screens/packs/TransferableSelectionList$PackEntry#pack",
                MemberBindings.Kind.GET);
        refresh = addSearch ? null : bindings.bind(
                "net/minecraft/client/gui/screens/packs/TransferableSelectionList#updateList"
                        + "(Ljava/util/stream/Stream;"
                        + "Lnet/minecraft/client/gui/screens/packs/PackSelectionModel$EntryBase;)V",
                MemberBindings.Kind.VIRTUAL);
        nativeFilter = addSearch ? null : bindings.bind(
                "net/minecraft/client/gui/screens/packs/PackSelectionScreen#updateFilteredEntries"
                        + "(Ljava/lang/String;)V",
                MemberBindings.Kind.VIRTUAL);
        title = bindings.bind(
                "net/minecraft/client/gui/screens/packs/PackSelectionModel$Entry#getTitle()"
                        + "Lnet/minecraft/network/chat/Component;",
                MemberBindings.Kind.VIRTUAL);
        text = bindings.bind("net/minecraft/network/chat/Component#getString()Ljava/lang/String;",
                MemberBindings.Kind.VIRTUAL);
        id = bindings.bind("net/minecraft/client/gui/screens/packs/PackSelectionModel$Entry#getId()Ljava/lang/String;",
                MemberBindings.Kind.VIRTUAL);
        compatibility = bindings.bind(
                "net/minecraft/client/gui/screens/packs/PackSelectionModel$Entry#getCompatibility()"
                        + "Lnet/minecraft/server/packs/repository/PackCompatibility;",
                MemberBindings.Kind.VIRTUAL);
        compatible = bindings.bind("net/minecraft/server/packs/repository/PackCompatibility#isCompatible()Z",
                MemberBindings.Kind.VIRTUAL);
    }

    public void update(Sort sort, boolean show) {
        Object open = current.get();
        if (!screenType.isInstance(open)) {
            forget();
            return;
        }
        Object source = MemberBindings.call(model, open);
        // Compared by identity: a pack screen backed by any other repository is not touched, and
        // the recorded state is cleared.
        if (MemberBindings.call(repository, source) != MemberBindings.call(resourceRepository, client)) {
            forget();
            return;
        }
        Object list = MemberBindings.call(available, open);
        // These early returns keep the recorded state, so the next call still compares against the
        // last projection that was applied.
        if (list == null) {
            return;
        }
        Object box = added == null ? MemberBindings.call(search, open) : added.get(open, list);
        if (box == null) {
            return;
        }
        String raw = (String) MemberBindings.call(value, box);
        // Fast path: the same screen, still showing the same first row, with unchanged settings
        // and identical raw text needs no rebuild.
        if (open == screen && firstRow(list) == header && sort == lastSort && show == lastShow
                && raw.equals(lastQuery)) {
            return;
        }
        // The raw text is compared untrimmed, so "ab " and "ab" count as different states, but
        // both filter with the same query "ab".
        String query = normalize(raw).trim();
        // The list differs from the screen's plain view whenever there is any text (even spaces,
        // which trim to "" and so match every row), a non-vanilla sort, or hidden incompatible
        // packs.
        boolean projected = !raw.isEmpty() || sort != Sort.VANILLA || !show;
        // The list still shows this port's last projection, but the settings now ask for the plain
        // view; rebuilding with an empty query, VANILLA order and show true puts back the model's
        // full, unsorted list.
        boolean undoProjection = open == screen && header == firstRow(list)
                && (lastSort != Sort.VANILLA || !lastShow || !lastQuery.isEmpty());
        if (projected || undoProjection) {
            Path dir = (Path) MemberBindings.call(directory, open);
            // With show false, entries whose compatibility is not compatible are dropped. A title
            // like "§aStone Bricks" normalizes to "stone bricks" and so matches the query "stone".
            // Only RECENT reads file times; other sorts record 0.
            Stream<Row> rows = entries(unselected, source)
                    .filter(e -> show || (boolean) MemberBindings.call(compatible,
                            MemberBindings.call(compatibility, e)))
                    .map(e -> new Row(e,
                            normalize((String) MemberBindings.call(text, MemberBindings.call(title, e))),
                            sort == Sort.RECENT
                                    ? modified(dir, (String) MemberBindings.call(id, e))
                                    : 0L))
                    .filter(row -> row.name.contains(query));
            Comparator<Row> names = Comparator.comparing(Row::name);
            // VANILLA applies no sort, so rows keep the model's order.
            if (sort == Sort.NAME) {
                rows = rows.sorted(names);
            }
            if (sort == Sort.RECENT) {
                // Newest first; packs that tie, including every non-file pack at 0, fall back to
                // name order.
                rows = rows.sorted(Comparator.comparingLong(Row::modified).reversed().thenComparing(names));
            }
            if (added != null) {
                // With an added box, the screen's own updateList fills the list.
                MemberBindings.call(added.updateList, open, list, rows.map(Row::entry));
            } else {
                replace(list, rows.map(Row::entry));
            }
            // When there is text, the selected list is also rebuilt, from the model's full
            // selected stream, with no filter or sort.
            if (added == null && !raw.isEmpty()) {
                replace(MemberBindings.call(selected, open), entries(active, source));
            }
        }
        screen = open;
        // Read after the rebuild, so header is the first row this port produced, which the fast
        // path compares against.
        header = firstRow(list);
        lastSort = sort;
        lastShow = show;
        lastQuery = raw;
    }

    /**
     * Returns null for an empty list, so two empty lists count as the same first row.
     */
    private Object firstRow(Object list) {
        List<?> rows = (List<?>) MemberBindings.call(children, list);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static Stream<?> entries(MethodHandle getter, Object source) {
        return (Stream<?>) MemberBindings.call(getter, source);
    }

    /**
     * Called only when added is null, since highlight and refresh are bound only in that mode.
     */
    private void replace(Object list, Stream<?> entries) {
        // Keeps the highlighted pack selected across the rebuild; only pack
        // rows carry a pack to pass on.
        Object row = MemberBindings.call(highlight, list);
        MemberBindings.call(refresh, list, entries, packRow.isInstance(row) ? MemberBindings.call(pack, row) : null);
    }

    private static String normalize(String name) {
        // Locale.ROOT keeps lowercasing independent of the default locale; for example "§6My Pack"
        // becomes "my pack".
        return FORMATTING.matcher(name).replaceAll("").toLowerCase(Locale.ROOT);
    }

    /**
     * Only ids starting with "file/" name a file; the rest is a path relative to the pack
     * directory.
     */
    private static long modified(Path directory, String id) {
        if (!id.startsWith("file/")) {
            return 0L;
        }
        // Only files directly inside the pack directory count; anything else
        // sorts as unmodified.
        Path root = directory.toAbsolutePath().normalize();
        // substring(5) drops the "file/" prefix. With "file/Cool.zip" the parent is the root, so
        // the file's time is used. With "file/../x.zip" the parent is outside the root, so the
        // result is 0.
        Path path = root.resolve(id.substring(5)).normalize();
        // File.lastModified itself returns 0 for a missing file, so deleted packs sort as
        // unmodified too.
        return root.equals(path.getParent()) ? path.toFile().lastModified() : 0L;
    }

    /**
     * Acts only if the screen this port last projected is still open. It then removes the added
     * box and repopulates, or re-runs the screen's own filter with its search text. State is
     * always cleared afterwards.
     */
    public void restore() {
        if (screen != null && current.get() == screen) {
            if (added != null) {
                added.remove(screen);
            } else {
                MemberBindings.call(nativeFilter, screen,
                        MemberBindings.call(value, MemberBindings.call(search, screen)));
            }
        }
        forget();
    }

    /**
     * lastQuery and lastShow are left as they are; they are read only when open equals screen,
     * which cannot hold again until update records a new state.
     */
    private void forget() {
        if (added != null) {
            added.forget();
        }
        screen = null;
        header = null;
        lastSort = null;
    }

    /**
     * Owns one EditBox per pair of screen and available list, added to the screen as a widget.
     */
    private static final class AddedSearch {
        final MethodHandle updateList;
        final MethodHandle populate;
        final MethodHandle font;
        final MethodHandle width;
        final MethodHandle create;
        final MethodHandle literal;
        final MethodHandle limit;
        final MethodHandle hint;
        final MethodHandle add;
        final MethodHandle remove;
        final MethodHandle setValue;
        final MethodHandle value;
        /**
         * The screen and list the current box was made for; all three are null after forget.
         */
        Object owner;
        Object list;
        Object box;

        AddedSearch(MemberBindings bindings) {
            updateList = bindings.bind(
                    "net/minecraft/client/gui/screens/packs/PackSelectionScreen#updateList"
                            + "(Lnet/minecraft/client/gui/screens/packs/TransferableSelectionList;Ljava/util/stream/Stream;)V",
                    MemberBindings.Kind.VIRTUAL);
            populate = bindings.bind(
                    "net/minecraft/client/gui/screens/packs/PackSelectionScreen#populateLists()V",
                    MemberBindings.Kind.VIRTUAL);
            font = bindings.bind("net/minecraft/client/gui/screens/Screen#font",
                    MemberBindings.Kind.GET);
            width = bindings.bind("net/minecraft/client/gui/screens/Screen#width",
                    MemberBindings.Kind.GET);
            create = bindings.bind(
                    "net/minecraft/client/gui/components/EditBox#<init>"
                            + "(Lnet/minecraft/client/gui/Font;IIIILnet/minecraft/network/chat/Component;)V",
                    MemberBindings.Kind.CONSTRUCTOR);
            literal = bindings.bind(
                    "net/minecraft/network/chat/Component#literal(Ljava/lang/String;)"
                            + "Lnet/minecraft/network/chat/MutableComponent;",
                    MemberBindings.Kind.STATIC);
            limit = bindings.bind("net/minecraft/client/gui/components/EditBox#setMaxLength(I)V",
                    MemberBindings.Kind.VIRTUAL);
            hint = bindings.bind(
                    "net/minecraft/client/gui/components/EditBox#setHint"
                            + "(Lnet/minecraft/network/chat/Component;)V",
                    MemberBindings.Kind.VIRTUAL);
            add = bindings.bind(
                    "net/minecraft/client/gui/screens/Screen#addRenderableWidget"
                            + "(Lnet/minecraft/client/gui/components/events/GuiEventListener;)"
                            + "Lnet/minecraft/client/gui/components/events/GuiEventListener;",
                    MemberBindings.Kind.VIRTUAL);
            remove = bindings.bind(
                    "net/minecraft/client/gui/screens/Screen#removeWidget"
                            + "(Lnet/minecraft/client/gui/components/events/GuiEventListener;)V",
                    MemberBindings.Kind.VIRTUAL);
            setValue = bindings.bind(
                    "net/minecraft/client/gui/components/EditBox#setValue(Ljava/lang/String;)V",
                    MemberBindings.Kind.VIRTUAL);
            value = bindings.bind(
                    "net/minecraft/client/gui/components/EditBox#getValue()Ljava/lang/String;",
                    MemberBindings.Kind.VIRTUAL);
        }

        /**
         * Returns the cached box while the screen and list are unchanged; any change creates and
         * adds a new box.
         */
        Object get(Object open, Object availableList) {
            if (owner == open && list == availableList) {
                return box;
            }
            // A rebuilt list on the same screen gets a new box; carry the
            // previous query over into it.
            String query = owner == open ? (String) MemberBindings.call(value, box) : "";
            Object label = MemberBindings.call(literal, "Search packs");
            // For a width of 854, center is 427 and left is 223, giving a width of min(200, 200) =
            // 200. For a width of 300, left is 4 and the width is 142. Width never drops below 1.
            int center = (int) MemberBindings.call(width, open) / 2;
            int left = Math.max(4, center - 204);
            // The box stays in the left half of the screen, at most 200 wide.
            box = MemberBindings.call(create, MemberBindings.call(font, open),
                    left, 2, Math.max(1, Math.min(200, center - left - 4)), 12, label);
            // Input is limited to 128 characters, and the label doubles as the hint shown while
            // the box is empty.
            MemberBindings.call(limit, box, 128);
            MemberBindings.call(hint, box, label);
            MemberBindings.call(setValue, box, query);
            MemberBindings.call(add, open, box);
            owner = open;
            list = availableList;
            return box;
        }

        /**
         * Removes the widget, then has the screen repopulate its lists, which drops this port's
         * filtering.
         */
        void remove(Object open) {
            MemberBindings.call(remove, open, box);
            MemberBindings.call(populate, open);
        }

        void forget() {
            owner = null;
            list = null;
            box = null;
        }
    }

    /**
     * One candidate list entry with its normalized title and its modification time, which is 0
     * unless the sort is RECENT and the entry is a file pack.
     */
    private record Row(Object entry, String name, long modified) {
    }
}
