/*
 * Pure rules for turning chat lines into display rows: value types for a read message and a
 * grouped row, plus the grouping that stacks repeated messages. It also wraps the
 * formatting-strip, timestamp, background and slide helpers. group takes messages newest first and
 * returns rows in the same order, each row carrying how many equal messages it absorbed.
 */
package neutron.core.module.mods.chat;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import neutron.core.features.chat.ChatDecoration;

/** Side-effect-free chat presentation rules and value types shared by render paths. */
final class ChatPresentation {
    /**
     * VANILLA_LIMIT caps drawn lines normally; HISTORY_LIMIT caps retained history and drawn lines
     * in long-history mode.
     */
    static final int VANILLA_LIMIT = 100, HISTORY_LIMIT = 1000;
    static final String TIMESTAMP_COLOR = "\u00A77";
    /**
     * A line made of three or more of these rule characters counts as a visual separator.
     */
    private static final Pattern SEPARATOR = Pattern.compile("[-\u2500\u2501_=\u2014]{3,}");
    private static final Pattern FORMATTING = Pattern.compile("(?i)\u00A7[0-9A-FK-OR]");

    /** Immutable view of one vanilla line plus its receipt time. */
    static final class Message {
        /**
         * line is the source line object, and its identity is used for lookups; component is
         * compared with equals when stacking.
         */
        final Object line, component;
        final int id;
        final String plain;
        /**
         * Zero means the receipt time is unknown; such messages get no timestamp and never join a
         * time-window group.
         */
        final long receivedMillis;
        Message(Object line, Object component, int id, String plain, long receivedMillis) {
            this.line = line; this.component = component; this.id = id;
            this.plain = plain; this.receivedMillis = receivedMillis;
        }
    }

    /** One displayed line after compact grouping. */
    static final class Row {
        final Message message;
        /**
         * Number of equal messages merged into this row; group increments it.
         */
        int count = 1;
        Row(Message message) { this.message = message; }
    }

    /** Newest-first messages in, newest-first display rows out. */
    static List<Row> group(List<Message> messages, boolean compact, long windowMillis, boolean ignoreBlank, boolean ignoreBreak) {
        List<Row> rows = new ArrayList<Row>(messages.size());
        Map<String, List<Row>> byText = new HashMap<String, List<Row>>();
        for (Message message : messages) {
            // Messages with an id, and text excluded by canStack, always get a row of their own.
            if (!compact || message.id != 0 ||
                    !canStack(message.plain.trim(), ignoreBlank, ignoreBreak)) {
                rows.add(new Row(message));
                continue;
            }
            // A zero window only merges with the row just added, so only consecutive duplicates
            // stack.
            if (windowMillis == 0L) {
                Row previous = rows.isEmpty() ? null : rows.get(rows.size() - 1);
                if (matches(previous, message)) previous.count++;
                else rows.add(new Row(message));
                continue;
            }
            if (message.receivedMillis == 0L) {
                rows.add(new Row(message));
                continue;
            }
            // Candidates are indexed by plain text before the component comparison, so only rows
            // with the same stripped text are scanned.
            List<Row> candidates = byText.get(message.plain);
            if (candidates == null) {
                candidates = new ArrayList<Row>();
                byText.put(message.plain, candidates);
            }
            // Example with a window of 5000: a row received at 10000 absorbs an older equal
            // message at 7000, since elapsed is 3000. One at 4000 starts a new row, because the
            // window is measured from the group's newest message.
            Row group = findGroup(candidates, message, windowMillis);
            if (group != null) group.count++;
            else {
                Row row = new Row(message);
                candidates.add(row);
                rows.add(row);
            }
        }
        return rows;
    }

    // Finds a newer row with the same component received within the window.
    private static Row findGroup(List<Row> candidates, Message message, long windowMillis) {
        for (Row candidate : candidates) {
            // Input is newest first, so a valid group's message is never older; a negative elapsed
            // rejects it.
            long elapsed = candidate.message.receivedMillis - message.receivedMillis;
            if (elapsed >= 0 && elapsed <= windowMillis && matches(candidate, message)) return candidate;
        }
        return null;
    }

    // Only rows without a message id can absorb an equal message.
    private static boolean matches(Row row, Message message) {
        return row != null && row.message.id == 0 &&
                Objects.equals(row.message.component, message.component);
    }

    private static boolean canStack(String text, boolean ignoreBlank, boolean ignoreBreak) {
        // The text arrives trimmed; blank lines stack unless ignoreBlank is set, and separators
        // stack unless ignoreBreak is set.
        if (text.isEmpty()) return !ignoreBlank;
        return !ignoreBreak || !SEPARATOR.matcher(text).matches();
    }

    /** Removes section-sign formatting from plain chat text. */
    static String stripFormatting(String text) { return FORMATTING.matcher(text).replaceAll(""); }

    /** Timestamp format in the system time zone. */
    static DateTimeFormatter timeFormat(boolean twelveHour, boolean seconds, boolean amPm) {
        return ChatDecoration.timeFormat(twelveHour, seconds, amPm, ZoneId.systemDefault());
    }

    /** Background colour from the vanilla colour, an RGB value and an opacity. */
    static int background(int vanilla, int rgb, float opacity) {
        return ChatDecoration.background(vanilla, rgb, opacity);
    }

    /** Converts elapsed time and speed into the slide-in curve. */
    static float slide(long elapsedNanos, int speed) { return ChatDecoration.slide(elapsedNanos, 360_000_000.0 / speed); }

    private ChatPresentation() {}
}
