/*
 * Keeps one chat GUI's readable history and projects it into the lines a separate view GUI draws.
 * added, deleted and clear are called as the source GUI changes. They keep the history newest
 * first, capped at HISTORY_LIMIT, with an identity map from source line to message so receipt
 * times survive reprojection. update regroups, wraps and truncates only when the source, history
 * or layout changed, reusing cached wrapped lines per message. It then restores the scroll
 * position onto the same drawn line.
 */
package neutron.core.module.mods.chat;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import neutron.core.game.RenderAccess;

/** One source GUI's retained view: readable history plus its wrapped-line projection. */
final class ChatView {
    /**
     * original is the source GUI being mirrored; gui is the view created by access.newView that is
     * actually drawn.
     */
    final Object original, gui;
    float scale;

    private final RenderAccess.Chat access;
    private final List<ChatPresentation.Message> history = new ArrayList<ChatPresentation.Message>();
    /**
     * Maps each source line object, by identity, to the message read for it; entries are removed
     * alongside history.
     */
    private final Map<Object, ChatPresentation.Message> observed = new IdentityHashMap<Object, ChatPresentation.Message>();
    /**
     * Copy of the source list at the last projection, used to detect changes when long history is
     * off.
     */
    private List<?> vanillaSnapshot;
    private Map<ChatPresentation.Message, Wrapped> wrapped =
            new IdentityHashMap<ChatPresentation.Message, Wrapped>();
    private Layout layout;
    /**
     * dirty forces reprojection; presenting is false until the view has taken its scroll position;
     * newMessage asks the next projection to mark the view scrolled.
     */
    private boolean dirty = true, presenting, newMessage;

    ChatView(RenderAccess.Chat access, Object original, boolean copyHistory) {
        this.access = access;
        this.original = original;
        gui = access.newView();
        // Copied lines get receipt time 0, so they show no timestamp and only stack with
        // neighbours.
        if (copyHistory) for (Object line : access.messages(original)) {
            ChatPresentation.Message message = read(line, 0);
            history.add(message);
            observed.put(line, message);
        }
    }

    /** Records the newest vanilla line, replacing it if it is already at the head. */
    void added(long receivedMillis) {
        List<?> vanilla = access.messages(original);
        if (vanilla.isEmpty()) return;
        Object line = vanilla.get(0);
        // If the head line object was already recorded, it is re-read in place rather than
        // duplicated.
        if (!history.isEmpty() && history.get(0).line == line) history.remove(0);
        ChatPresentation.Message message = read(line, receivedMillis);
        history.add(0, message);
        observed.put(line, message);
        // Trimming the oldest entry also drops its identity mapping, so observed never outgrows
        // history.
        if (history.size() > ChatPresentation.HISTORY_LIMIT) observed.remove(history.remove(history.size() - 1).line);
        dirty = true;
        newMessage = true;
    }

    /** Removes the newest history message with the given id. */
    void deleted(int id) {
        // History is newest first, so the first match is the newest message with that id.
        for (Iterator<ChatPresentation.Message> it = history.iterator(); it.hasNext();) {
            ChatPresentation.Message message = it.next();
            if (message.id == id) {
                it.remove();
                observed.remove(message.line);
                dirty = true;
                return;
            }
        }
    }

    void clear() {
        history.clear();
        observed.clear();
        vanillaSnapshot = null;
        wrapped.clear();
        access.drawn(gui).clear();
        access.position(gui, 0);
        dirty = true;
        newMessage = false;
    }

    /**
     * The next update then copies the source's scroll position instead of keeping the view's own.
     */
    void leave() { presenting = false; }

    /** Reprojects only when source or layout inputs moved. */
    void update(float scale, Layout next) {
        this.scale = scale;
        // In long-history mode the retained history is projected and the source list is not
        // compared.
        List<?> vanilla = next.longHistory ? null : access.messages(original);
        boolean layoutChanged = !next.sameAs(layout);
        // Nothing changed: only the first call after leave or construction adopts the source's
        // scroll position.
        if (!layoutChanged && !dirty && (vanilla == null || vanilla.equals(vanillaSnapshot))) {
            if (!presenting) {
                access.position(gui, access.position(original));
                presenting = true;
            }
            return;
        }
        List<ChatPresentation.Message> messages = vanilla == null ? history : readVanilla(vanilla);
        List<ChatPresentation.Row> rows = ChatPresentation.group(messages, next.compact,
                next.windowMillis, next.ignoreBlank, next.ignoreBreak);
        List<Object> drawn = access.drawn(gui);
        int oldPosition = access.position(gui);
        // Position 0 or an out-of-range position gives no anchor, and the old number is reused.
        Object anchor = oldPosition > 0 && oldPosition < drawn.size() ? drawn.get(oldPosition) : null;
        Object anchorLine = null;
        int anchorOffset = 0;
        if (anchor != null) for (Map.Entry<ChatPresentation.Message, Wrapped> e : wrapped.entrySet()) {
            int i = e.getValue().lines.indexOf(anchor);
            if (i >= 0) {
                anchorLine = e.getKey().line;
                anchorOffset = i;
                break;
            }
        }
        int anchored = -1;

        Map<ChatPresentation.Message, Wrapped> nextWrapped =
                new IdentityHashMap<ChatPresentation.Message, Wrapped>();
        List<Object> lines = new ArrayList<Object>();
        int limit = next.longHistory ? ChatPresentation.HISTORY_LIMIT
                : ChatPresentation.VANILLA_LIMIT;
        for (ChatPresentation.Row row : rows) {
            // Cached lines are reused only if the layout is unchanged and the stack count matches,
            // since the count suffix is part of the text.
            Wrapped entry = layoutChanged ? null : wrapped.get(row.message);
            if (entry == null || entry.count != row.count) entry = wrap(row, next);
            nextWrapped.put(row.message, entry);
            if (anchorLine != null && row.message.line == anchorLine && !entry.lines.isEmpty())
                anchored = lines.size() + Math.min(anchorOffset, entry.lines.size() - 1);
            // Example: with limit 100 and 98 lines already taken, a five-line entry contributes 2
            // lines, and the loop stops.
            int count = Math.min(entry.lines.size(), limit - lines.size());
            lines.addAll(entry.lines.subList(0, count));
            if (lines.size() == limit) break;
        }
        drawn.clear();
        drawn.addAll(lines);

        // A changed line layout must still keep the reader on the message they were reading.
        if (anchored < 0 || anchored >= drawn.size()) anchored = anchor == null ? -1 : drawn.indexOf(anchor);
        int position = anchored < 0 ? oldPosition : anchored;
        access.position(gui, presenting ? position : access.position(original));
        if (presenting && newMessage) access.markScrolled(gui);
        wrapped = nextWrapped;
        layout = next;
        // A separate copy, so comparing against it still detects a change if the source list is
        // changed in place.
        vanillaSnapshot = vanilla == null ? null : new ArrayList<Object>(vanilla);
        dirty = false;
        presenting = true;
        newMessage = false;
    }

    private List<ChatPresentation.Message> readVanilla(List<?> vanilla) {
        List<ChatPresentation.Message> result = new ArrayList<ChatPresentation.Message>(vanilla.size());
        for (Object line : vanilla) {
            ChatPresentation.Message message = observed.get(line);
            // Lines never seen through added are read with receipt time 0.
            result.add(message == null ? read(line, 0) : message);
        }
        return result;
    }

    private ChatPresentation.Message read(Object line, long receivedMillis) {
        Object component = access.content(line);
        return new ChatPresentation.Message(line, component, access.id(line),
                ChatPresentation.stripFormatting(access.plain(component)), receivedMillis);
    }

    private Wrapped wrap(ChatPresentation.Row row, Layout options) {
        String prefix = "";
        // A timestamp prefix is added only when a formatter is set and the receipt time is known.
        if (options.timeFormat != null && row.message.receivedMillis != 0) {
            String time = options.timeFormat.format(Instant.ofEpochMilli(row.message.receivedMillis));
            prefix = options.timestampStyle + (options.brackets ? "[" + time + "]" : time) + " \u00A7r";
        }
        // Example: a row with count 3 gets the suffix " (x3)" in the timestamp colour.
        String suffix = row.count > 1
                ? " " + ChatPresentation.TIMESTAMP_COLOR + "(x" + row.count + ")" : "";
        List<Object> lines = new ArrayList<Object>();
        access.wrap(lines, row.message.line, options.width, prefix, suffix);
        return new Wrapped(row.count, lines);
    }

    static final class Layout {
        final int width;
        final Object font;
        final boolean colours, longHistory, compact, ignoreBlank, ignoreBreak, brackets;
        final long windowMillis;
        final DateTimeFormatter timeFormat;
        final String timestampStyle;

        Layout(int width, Object font, boolean colours, boolean longHistory, boolean compact,
                long windowMillis, boolean ignoreBlank, boolean ignoreBreak,
                DateTimeFormatter timeFormat, String timestampStyle, boolean brackets) {
            this.width = width; this.font = font; this.colours = colours; this.longHistory = longHistory;
            this.compact = compact; this.windowMillis = windowMillis; this.ignoreBlank = ignoreBlank;
            this.ignoreBreak = ignoreBreak;
            this.timeFormat = timeFormat; this.timestampStyle = timestampStyle;
            this.brackets = brackets;
        }

        /**
         * font and timeFormat are compared by identity, so an equal but newly built formatter
         * still forces a full rewrap.
         */
        boolean sameAs(Layout o) {
            return o != null && width == o.width && font == o.font && colours == o.colours &&
                    longHistory == o.longHistory && compact == o.compact && windowMillis == o.windowMillis
                    && ignoreBlank == o.ignoreBlank && ignoreBreak == o.ignoreBreak
                    && timeFormat == o.timeFormat && timestampStyle.equals(o.timestampStyle)
                    && brackets == o.brackets;
        }
    }

    private static final class Wrapped {
        /**
         * The stack count the lines were wrapped for, checked before reuse.
         */
        final int count;
        final List<Object> lines;

        Wrapped(int count, List<Object> lines) {
            this.count = count;
            this.lines = lines;
        }
    }
}
