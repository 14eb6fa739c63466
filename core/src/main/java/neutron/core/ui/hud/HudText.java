/*
 * Text rules shared by the HUD elements: default centring per module, placing text in a box,
 * filling row templates and cutting text to a width. A template's {label} and {value} take the
 * row's label and value and {name} a custom field passed as name, value pairs; the pieces come
 * back alternating label text and value, even then odd, so the value can take its own colour.
 */
package neutron.core.ui.hud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.ToDoubleFunction;

public final class HudText {
    private static final String ELLIPSIS = "...";
    /** Single short readouts whose text sits in the middle of their plate. */
    private static final Set<String> CENTERED = new HashSet<>(Arrays.asList(
            "FPS", "CPS", "Ping", "Clock", "Memory", "Day Counter", "Stopwatch", "Playtime"));
    /** Multi-row lists keep their rows at the top of the plate. */
    private static final Set<String> TOP_ALIGNED = new HashSet<>(Arrays.asList(
            "Potion Effects", "Armor Status", "Item Counter", "Item Tracker", "Horse Stats"));

    private HudText() {}

    /** How a HUD turns label and value into a row of type L. */
    public interface RowFormat<L> {
        L valueOnly(String value);

        L row(String label, String value, String... custom);

        L literal(String template, String value, String[] custom);
    }

    public static boolean centeredByDefault(String moduleName) {
        return CENTERED.contains(moduleName);
    }

    public static boolean verticallyCenteredByDefault(String moduleName) {
        return !TOP_ALIGNED.contains(moduleName);
    }

    /** The start of content in a box: centred, or after the padding. */
    public static float centered(boolean center, float start, float box, float content, float padding) {
        return center ? start + (box - content) / 2f : start + padding;
    }

    /**
     * Fills the template. Without splitValue the whole row is one label piece; flip swaps what
     * {label} and {value} stand for.
     */
    public static List<String> format(String template, String label, String value, boolean splitValue,
                                      boolean flip, String... custom) {
        List<String> parts = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        int i = 0;
        while (i < template.length()) {
            int open = template.indexOf('{', i);
            int close = open < 0 ? -1 : template.indexOf('}', open);
            if (close < 0) {
                text.append(template, i, template.length());
                break;
            }
            text.append(template, i, open);
            String key = template.substring(open + 1, close);
            if (key.equals("label") || key.equals("value")) {
                boolean valuePiece = key.equals("value") != flip;
                String content = valuePiece ? value : label;
                if (valuePiece && splitValue) {
                    parts.add(text.toString());
                    parts.add(content);
                    text.setLength(0);
                } else {
                    text.append(content);
                }
            } else {
                String field = field(key, custom);
                text.append(field == null ? template.substring(open, close + 1) : field);
            }
            i = close + 1;
        }
        parts.add(text.toString());
        return parts;
    }

    private static String field(String name, String[] custom) {
        for (int i = 0; i + 1 < custom.length; i += 2) if (custom[i].equals(name)) return custom[i + 1];
        return null;
    }

    /** Two rows on one line, the second pushed right with spaces so the whole fills width. */
    public static List<String> sideBySide(List<String> left, List<String> right,
                                          ToDoubleFunction<String> measure, float width) {
        double used = 0;
        for (String part : left) used += measure.applyAsDouble(part);
        for (String part : right) used += measure.applyAsDouble(part);
        double space = Math.max(1e-3, measure.applyAsDouble(" "));
        int count = Math.max(1, (int) ((width - used) / space));
        String pad = String.join("", Collections.nCopies(count, " "));
        List<String> parts = new ArrayList<>(left);
        // The pad joins the next label piece so label and value pieces keep alternating.
        String first = right.isEmpty() ? "" : right.get(0);
        if (parts.size() % 2 == 1) parts.set(parts.size() - 1, parts.get(parts.size() - 1) + pad + first);
        else parts.add(pad + first);
        if (right.size() > 1) parts.addAll(right.subList(1, right.size()));
        return parts;
    }

    /** The same list when it fits; otherwise the pieces that fit, the last one cut with "...". */
    public static List<String> ellipsis(List<String> parts, ToDoubleFunction<String> measure, float maxWidth) {
        double total = 0;
        for (String part : parts) total += measure.applyAsDouble(part);
        if (total <= maxWidth) return parts;
        List<String> kept = new ArrayList<>();
        double used = 0;
        for (String part : parts) {
            double width = measure.applyAsDouble(part);
            if (used + width + measure.applyAsDouble(ELLIPSIS) > maxWidth) {
                int end = part.length();
                while (end > 0 && measure.applyAsDouble(part.substring(0, end) + ELLIPSIS) > maxWidth - used) end--;
                kept.add(end == 0 ? "" : part.substring(0, end) + ELLIPSIS);
                break;
            }
            kept.add(part);
            used += width;
        }
        return kept;
    }

    /** The text itself when it fits; otherwise the longest prefix that fits with "..." after it. */
    public static String ellipsis(String text, ToDoubleFunction<String> measure, float maxWidth) {
        if (measure.applyAsDouble(text) <= maxWidth) return text;
        int end = text.length();
        while (end > 0 && measure.applyAsDouble(text.substring(0, end) + ELLIPSIS) > maxWidth) end--;
        return end == 0 ? "" : text.substring(0, end) + ELLIPSIS;
    }
}
