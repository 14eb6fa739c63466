/*
 * The module settings page: the module's description, an optional sample of its HUD, then its
 * rows under collapsible group headers. Each row edits one MenuSetting: switches, sliders, a
 * choice button with a drop-down list, hue, saturation and brightness sliders for colours, a text
 * field and a key button that waits for the next key or mouse button. draw records where every
 * control is, and press, release, key and scrollOptions act on those records, so input matches
 * the last frame; invalidateTargets drops them once the page has moved. Every accepted edit calls
 * changed.
 */
package neutron.core.portable.menu;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;

import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.TextBuffer;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.core.ui.hud.HudPreview;
import neutron.core.ui.theme.Theme;

public final class SettingsPanel {
    private static final float GAP = 8, INSET = 14, HEADER_H = 32, LINE_H = 18, OPTION_H = 26;
    private static final int VISIBLE_OPTIONS = 6;
    private static final long FLASH_MS = 1200;

    /** Hands the panel its scroll: limit eases towards and returns the offset, jump sets it. */
    public interface Scrolling {
        float limit(float maximum);

        void jump(float offset);
    }

    private enum Part { GROUP, TOGGLE, SLIDER, HUE, SATURATION, BRIGHTNESS, CHOICE, OPTION, TEXT, KEY }

    /** A control drawn in the last frame. */
    private static final class Target {
        final PixelRect bounds;
        final MenuSetting<?> setting;
        final Part part;
        final String group;
        final int option;

        Target(PixelRect bounds, MenuSetting<?> setting, Part part, String group, int option) {
            this.bounds = bounds;
            this.setting = setting;
            this.part = part;
            this.group = group;
            this.option = option;
        }
    }

    private final LongSupplier clock;
    private final Runnable changed;
    private List<MenuSetting<?>> settings = Collections.emptyList();
    private Set<String> collapsed = Collections.emptySet();
    private final List<Target> targets = new ArrayList<Target>();
    /** Hue, saturation and brightness per colour row, so the hue survives zero saturation. */
    private final Map<MenuSetting<?>, float[]> colors = new IdentityHashMap<MenuSetting<?>, float[]>();
    private Target drag;
    private MenuSetting<?> capturing, choosing, editing, flash;
    private int optionScroll;
    private PixelRect options;
    private TextBuffer buffer;
    private boolean invalid;
    private float textScroll;
    private String reveal;
    private long flashUntil;
    private UiFrame last;

    /** clock gives milliseconds for the caret blink and the reveal flash; null uses the system clock. */
    public SettingsPanel(LongSupplier clock, Runnable changed) {
        this.clock = clock == null ? System::currentTimeMillis : clock;
        this.changed = changed;
    }

    /** Shows these rows; collapsed holds the names of the groups folded shut and is kept up to date. */
    public void bind(List<MenuSetting<?>> settings, Set<String> collapsed) {
        clearInteraction();
        this.settings = settings;
        this.collapsed = collapsed;
        colors.clear();
        reveal = null;
        flash = null;
    }

    /** Drops every half-done gesture: a drag, a drop-down, a key capture and an uncommitted text edit. */
    public void clearInteraction() {
        drag = null;
        capturing = null;
        choosing = null;
        editing = null;
        buffer = null;
        invalid = false;
        targets.clear();
    }

    public boolean capturingKey() {
        return capturing != null;
    }

    public boolean dragging() {
        return drag != null;
    }

    public void invalidateTargets() {
        targets.clear();
    }

    /** Scrolls to the named row on the next draw, opening its group, and flashes it. */
    public void reveal(String key) {
        reveal = key;
    }

    /** Acts on a press; false when it hit none of the panel's controls. */
    public boolean press(float mx, float my, int button) {
        if (capturing != null) return key(button, true, false, false, '\0');
        if (choosing != null) {
            MenuSetting<?> row = choosing;
            choosing = null;
            Target option = find(mx, my, Part.OPTION);
            if (option != null && option.setting == row) apply(row, row.choices.get(option.option));
            return true;
        }
        Target target = find(mx, my, null);
        if (editing != null && (target == null || target.setting != editing || target.part != Part.TEXT)) commit();
        if (target == null || button != 0 && button != 1) return false;
        MenuSetting<?> row = target.setting;
        switch (target.part) {
            case GROUP:
                if (!collapsed.remove(target.group)) collapsed.add(target.group);
                targets.clear();
                return true;
            case TOGGLE:
                apply(row, !(Boolean) row.get());
                return true;
            case CHOICE:
                if (button == 0) {
                    choosing = row;
                    optionScroll = Math.max(0, Math.min(row.choices.indexOf(row.get()),
                            row.choices.size() - VISIBLE_OPTIONS));
                } else {
                    int index = row.choices.indexOf(row.get());
                    apply(row, row.choices.get(Math.floorMod(index + 1, row.choices.size())));
                }
                return true;
            case KEY:
                capturing = row;
                return true;
            case TEXT:
                if (editing != row) {
                    editing = row;
                    buffer = new TextBuffer((String) row.get(), row.maxLength, row.secret);
                    invalid = false;
                    textScroll = 0;
                }
                buffer.move(caretAt(mx - target.bounds.x - 8 + textScroll), false);
                return true;
            default:
                if (button != 0) return true;
                drag = target;
                slide(mx);
                return true;
        }
    }

    /** Ends a slider drag at mx; false when no drag of the panel's was running. */
    public boolean release(float mx, int button) {
        if (drag == null || button != 0) return false;
        slide(mx);
        drag = null;
        changed.run();
        return true;
    }

    /** Scrolls an open drop-down under the pointer by one option per wheel step. */
    public boolean scrollOptions(float mx, float my, int delta) {
        if (choosing == null || options == null || !options.contains(mx, my) || delta == 0) return false;
        optionScroll = Math.max(0, Math.min(optionScroll - Integer.signum(delta),
                choosing.choices.size() - VISIBLE_OPTIONS));
        targets.clear();
        return true;
    }

    /**
     * A key or, with mouse, a mouse button. A capture binds it (Escape unbinds; a button only where
     * the row allows buttons); a text edit takes it; Escape closes a drop-down.
     */
    public boolean key(int key, boolean mouse, boolean control, boolean shift, char character) {
        if (capturing != null) {
            MenuSetting<?> row = capturing;
            capturing = null;
            if (!mouse) apply(row, key == 1 ? 0 : key);
            else if (row.allowsMouse && key >= 0 && key < 100) apply(row, key - 100);
            return true;
        }
        if (mouse) return false;
        if (choosing != null && key == 1) {
            choosing = null;
            return true;
        }
        if (editing == null) return false;
        if (key == 1) {
            editing = null;
            buffer = null;
        } else if (key == 28 || key == 156) {
            commit();
        } else {
            String before = buffer.value();
            if (!buffer.key(key, control, shift) && !control) buffer.type(character);
            if (!before.equals(buffer.value())) invalid = false;
        }
        return true;
    }

    public void draw(UiFrame frame, UiTheme theme, PixelRect area, String description, boolean classic,
                     int onAccent, float mx, float my, float opacity, Scrolling scrolling, HudPreview example) {
        last = frame;
        if (drag != null) slide(mx);
        List<String> lines = wrap(frame, description, area.width);
        float intro = lines.isEmpty() ? 0 : lines.size() * LINE_H + 12;
        float sample = example == null ? 0 : Math.min(example.height, 120) + 24 + GAP;
        float content = intro + sample;
        String group = "";
        float revealAt = -1;
        for (MenuSetting<?> row : settings) if (row.key.equals(reveal)) collapsed.remove(row.group);
        for (MenuSetting<?> row : settings) {
            if (!row.visible(settings)) continue;
            if (!row.group.equals(group)) {
                group = row.group;
                content += HEADER_H;
            }
            if (row.key.equals(reveal)) {
                revealAt = content;
                flash = row;
                flashUntil = clock.getAsLong() + FLASH_MS;
            }
            if (!collapsed.contains(row.group)) content += height(row) + GAP;
        }
        if (reveal != null) {
            reveal = null;
            if (revealAt >= 0) scrolling.jump(Math.max(0, Math.min(revealAt - GAP, content - area.height)));
        }
        float offset = scrolling.limit(content - area.height);
        targets.clear();
        options = null;
        frame.clipped(area, () -> {
            float y = area.y - offset;
            int muted = Theme.fade(0xFFAAAAAA, opacity);
            for (String line : lines) {
                frame.canvas.text("regular", 13, line, area.x, y, muted, muted);
                y += LINE_H;
            }
            y += lines.isEmpty() ? 0 : 12;
            if (example != null) {
                float height = Math.min(example.height, 120), width = example.width * height / example.height;
                plate(frame, theme, classic, new PixelRect(area.x, y, area.width, height + 24), opacity);
                example.draw(frame.canvas, area.x + (area.width - width) / 2, y + 12, width, height);
                y += height + 24 + GAP;
            }
            String current = "";
            for (MenuSetting<?> row : settings) {
                if (!row.visible(settings)) continue;
                if (!row.group.equals(current)) {
                    current = row.group;
                    header(frame, area, row, y, mx, my, opacity);
                    y += HEADER_H;
                }
                if (collapsed.contains(row.group)) continue;
                float height = height(row);
                if (y + height > area.y && y < area.y + area.height)
                    row(frame, theme, area, classic, onAccent, row, new PixelRect(area.x, y, area.width, height), mx, my,
                            opacity);
                y += height + GAP;
            }
            if (choosing != null) dropDown(frame, theme, area, opacity);
        });
    }

    private void header(UiFrame frame, PixelRect area, MenuSetting<?> row, float y, float mx, float my,
                        float opacity) {
        String name = row.group.isEmpty() ? "General" : row.group;
        boolean open = !collapsed.contains(row.group);
        PixelRect bounds = new PixelRect(area.x, y, area.width, HEADER_H - 4);
        int color = Theme.fade(bounds.contains(mx, my) ? 0xFFFFFFFF : 0xFFAAAAAA, opacity);
        frame.canvas.centeredTextY("medium", 13, (open ? "\u25be  " : "\u25b8  ") + name, area.x + 2,
                y + (HEADER_H - 4) / 2, color);
        target(area, bounds, row, Part.GROUP, row.group, 0);
    }

    private void row(UiFrame frame, UiTheme theme, PixelRect area, boolean classic, int onAccent, MenuSetting<?> row,
                     PixelRect box, float mx, float my, float opacity) {
        plate(frame, theme, classic, box, opacity);
        if (row == flash && clock.getAsLong() < flashUntil)
            frame.canvas.ring(box.x, box.y, box.width, box.height, 6, 2, Theme.fade(theme.accent, opacity));
        float left = box.x + INSET, width = box.width - INSET * 2, lane = box.y + 24;
        int text = Theme.fade(0xFFFFFFFF, opacity), muted = Theme.fade(0xFFAAAAAA, opacity);
        switch (row.kind) {
            case TOGGLE: {
                boolean on = (Boolean) row.get();
                label(frame, row, left, lane, width - 48, text);
                PixelRect track = new PixelRect(left + width - 36, box.y + 14, 36, 20);
                int off = classic ? 0x24FFFFFF : 0xFF495360;
                frame.canvas.rounded(track.x, track.y, 36, 20, 999, Theme.fade(on ? theme.accent : off, opacity));
                frame.canvas.rounded(track.x + (on ? 19 : 3), track.y + 3, 14, 14, 999,
                        Theme.fade(classic && on ? onAccent : 0xFFFFFFFF, opacity));
                target(area, track, row, Part.TOGGLE, null, 0);
                break;
            }
            case NUMBER: {
                double value = ((Number) row.get()).doubleValue();
                String shown = Double.isFinite(value) ? BigDecimal.valueOf(value).round(MathContext.DECIMAL64)
                        .stripTrailingZeros().toPlainString() : Double.toString(value);
                float valueWidth = frame.canvas.textWidth("mono", 12, shown);
                label(frame, row, left, lane - 6, width - valueWidth - 8, text);
                frame.canvas.centeredTextY("mono", 12, shown, left + width - valueWidth, lane - 6, muted);
                float fraction = row.max > row.min ? (float) ((value - row.min) / (row.max - row.min)) : 0;
                slider(frame, theme, area, row, Part.SLIDER, new PixelRect(left, box.y + 50, width, 0), fraction, opacity);
                break;
            }
            case CHOICE: {
                String value = (String) row.get();
                String shown = (value.isEmpty() ? "None" : value) + "  \u203a";
                float buttonWidth = Math.min(width * 0.58f, Math.max(78, frame.canvas.textWidth("medium", 13, shown) + 24));
                PixelRect button = new PixelRect(left + width - buttonWidth, box.y + 10, buttonWidth, 28);
                label(frame, row, left, lane, width - buttonWidth - 10, text);
                frame.button(button, shown, button.contains(mx, my), row == choosing, theme.accent, opacity);
                target(area, button, row, Part.CHOICE, null, 0);
                break;
            }
            case KEY: {
                String shown = row == capturing ? row.allowsMouse ? "Press key or button" : "Press a key"
                        : row.keyName.apply((Integer) row.get());
                float buttonWidth = Math.min(width * 0.58f, Math.max(78, frame.canvas.textWidth("medium", 13, shown) + 24));
                PixelRect button = new PixelRect(left + width - buttonWidth, box.y + 10, buttonWidth, 28);
                label(frame, row, left, lane, width - buttonWidth - 10, text);
                frame.button(button, shown, button.contains(mx, my), row == capturing, theme.accent, opacity);
                target(area, button, row, Part.KEY, null, 0);
                break;
            }
            case COLOR: {
                int rgb = (Integer) row.get();
                float[] hsv = hsv(row, rgb);
                String hex = String.format(Locale.ROOT, "#%06X", Integer.valueOf(rgb & 0xFFFFFF));
                float hexWidth = frame.canvas.textWidth("mono", 12, hex);
                label(frame, row, left, lane - 6, width - hexWidth - 30, text);
                frame.canvas.centeredTextY("mono", 12, hex, left + width - 22 - hexWidth, lane - 6, muted);
                frame.canvas.rounded(left + width - 14, lane - 13, 14, 14, 4, Theme.fade(rgb | 0xFF000000, opacity));
                frame.canvas.hueStrip(left, box.y + 44, width, 12, Math.round(opacity * 255));
                knob(frame, left + width * hsv[0], box.y + 50, Theme.hsv(hsv[0] * 360, 1, 1), opacity);
                target(area, new PixelRect(left - 7, box.y + 39, width + 14, 22), row, Part.HUE, null, 0);
                frame.canvas.centeredTextY("regular", 13, "Saturation", left, box.y + 86, muted);
                frame.canvas.centeredTextY("regular", 13, "Brightness", left, box.y + 118, muted);
                slider(frame, theme, area, row, Part.SATURATION, new PixelRect(left + 80, box.y + 86, width - 80, 0),
                        hsv[1], opacity);
                slider(frame, theme, area, row, Part.BRIGHTNESS, new PixelRect(left + 80, box.y + 118, width - 80, 0),
                        hsv[2], opacity);
                break;
            }
            case TEXT:
                text(frame, theme, area, row, left, box.y, width, text, muted, opacity);
                break;
        }
    }

    private void text(UiFrame frame, UiTheme theme, PixelRect area, MenuSetting<?> row, float left, float top,
                      float width, int text, int muted, float opacity) {
        boolean active = row == editing;
        label(frame, row, left, top + 18, width, text);
        if (active && invalid) frame.canvas.centeredTextY("regular", 13, "Invalid value",
                left + width - frame.canvas.textWidth("regular", 13, "Invalid value"), top + 18, 0xFFFF5555);
        PixelRect field = new PixelRect(left, top + 34, width, 30);
        frame.canvas.rounded(field.x, field.y, field.width, field.height, 6, Theme.fade(0xFF101010, opacity));
        frame.canvas.ring(field.x, field.y, field.width, field.height, 6, 1,
                Theme.fade(active && invalid ? 0xFFFF5555 : active ? theme.accent : 0x14FFFFFF, opacity));
        String value = active ? buffer.value() : (String) row.get();
        String shown = mask(row, value);
        float inner = width - 16, center = field.y + field.height / 2;
        if (!active) {
            frame.canvas.centeredTextY("medium", 14, shown.isEmpty() ? row.placeholder : frame.ellipsis("medium", 14,
                    shown, inner), field.x + 8, center, shown.isEmpty() ? muted : text);
        } else {
            float caret = frame.canvas.textWidth("medium", 14, shown.substring(0, buffer.caret()));
            textScroll = Math.max(caret - inner + 2, Math.min(textScroll, caret));
            float x = field.x + 8 - textScroll;
            frame.clipped(new PixelRect(field.x + 8, field.y + 1, inner, field.height - 2), () -> {
                float from = frame.canvas.textWidth("medium", 14, shown.substring(0, buffer.start()));
                float to = frame.canvas.textWidth("medium", 14, shown.substring(0, buffer.end()));
                if (from < to) frame.canvas.rect(x + from, field.y + 7, to - from, 16,
                        Theme.fade(Theme.alpha(theme.accent, 0.35f), opacity));
                frame.canvas.centeredTextY("medium", 14, shown, x, center, text);
                if (clock.getAsLong() / 500 % 2 == 0) frame.canvas.rect(x + caret, field.y + 7, 1, 16, text);
            });
        }
        target(area, field, row, Part.TEXT, null, 0);
    }

    private void dropDown(UiFrame frame, UiTheme theme, PixelRect area, float opacity) {
        Target button = null;
        for (Target target : targets) if (target.setting == choosing && target.part == Part.CHOICE) button = target;
        if (button == null) return;
        int count = Math.min(VISIBLE_OPTIONS, choosing.choices.size());
        float height = count * OPTION_H + 8, width = Math.max(button.bounds.width, 140);
        float x = button.bounds.x + button.bounds.width - width, y = button.bounds.y + button.bounds.height + 4;
        // Opens upwards when the list would run past the bottom of the page.
        if (y + height > area.y + area.height) y = button.bounds.y - 4 - height;
        options = new PixelRect(x, y, width, height);
        frame.canvas.rounded(x, y, width, height, 7, Theme.fade(0xFF101010, opacity));
        frame.canvas.ring(x, y, width, height, 7, 1, Theme.fade(0x14FFFFFF, opacity));
        for (int i = 0; i < count; i++) {
            int index = optionScroll + i;
            String choice = choosing.choices.get(index);
            boolean active = choice.equals(choosing.get());
            PixelRect row = new PixelRect(x + 4, y + 4 + i * OPTION_H, width - 8, OPTION_H);
            if (active) frame.canvas.rounded(row.x, row.y, row.width, row.height, 4, Theme.fade(0x12FFFFFF, opacity));
            frame.canvas.centeredTextY("medium", 13, frame.ellipsis("medium", 13, choice.isEmpty() ? "None" : choice,
                    row.width - 16), row.x + 8, row.y + OPTION_H / 2, Theme.fade(active ? theme.accent : 0xFFFFFFFF, opacity));
            targets.add(0, new Target(row, choosing, Part.OPTION, null, index));
        }
    }

    private void slider(UiFrame frame, UiTheme theme, PixelRect area, MenuSetting<?> row, Part part, PixelRect track,
                        float fraction, float opacity) {
        float fill = track.width * Math.max(0, Math.min(1, fraction));
        frame.canvas.rounded(track.x, track.y - 2, track.width, 4, 999, Theme.fade(0x24FFFFFF, opacity));
        if (fill > 0) frame.canvas.rounded(track.x, track.y - 2, fill, 4, 999, Theme.fade(theme.accent, opacity));
        knob(frame, track.x + fill, track.y, theme.accent, opacity);
        target(area, new PixelRect(track.x - 7, track.y - 11, track.width + 14, 22), row, part, null, 0);
    }

    private static void knob(UiFrame frame, float x, float y, int color, float opacity) {
        frame.canvas.rounded(x - 7, y - 7, 14, 14, 999, Theme.fade(color, opacity));
        frame.canvas.ring(x - 7, y - 7, 14, 14, 999, 2, Theme.fade(0xFFFFFFFF, opacity));
    }

    private static void plate(UiFrame frame, UiTheme theme, boolean classic, PixelRect box, float opacity) {
        float radius = classic ? theme.tileRadius : 6;
        frame.canvas.rounded(box.x, box.y, box.width, box.height, radius, Theme.fade(classic ? theme.tile : 0xFF202020, opacity));
        frame.canvas.ring(box.x, box.y, box.width, box.height, radius, 1, Theme.fade(classic ? theme.border : 0x14FFFFFF,
                opacity));
    }

    private static void label(UiFrame frame, MenuSetting<?> row, float x, float centerY, float width, int color) {
        frame.canvas.centeredTextY("medium", 14, frame.ellipsis("medium", 14, row.label, width), x, centerY, color);
    }

    /** Records a control, cut to the visible area; one wholly outside it takes no clicks. */
    private void target(PixelRect area, PixelRect bounds, MenuSetting<?> row, Part part, String group, int option) {
        float top = Math.max(bounds.y, area.y), bottom = Math.min(bounds.y + bounds.height, area.y + area.height);
        if (top < bottom) targets.add(new Target(new PixelRect(bounds.x, top, bounds.width, bottom - top), row, part,
                group, option));
    }

    private Target find(float mx, float my, Part part) {
        for (Target target : targets)
            if ((part == null || target.part == part) && target.bounds.contains(mx, my)) return target;
        return null;
    }

    /** Sets the dragged slider from the pointer's x along its track. */
    @SuppressWarnings("unchecked")
    private void slide(float mx) {
        PixelRect b = drag.bounds;
        float fraction = Math.max(0, Math.min(1, (mx - (b.x + 7)) / (b.width - 14)));
        MenuSetting<?> row = drag.setting;
        if (drag.part == Part.SLIDER) {
            ((MenuSetting<Double>) row).set(row.min + fraction * (row.max - row.min));
            return;
        }
        float[] hsv = hsv(row, (Integer) row.get());
        hsv[drag.part == Part.HUE ? 0 : drag.part == Part.SATURATION ? 1 : 2] = fraction;
        int rgb = (Integer) row.get() & 0xFF000000 | Theme.hsv(hsv[0] * 360, hsv[1], hsv[2]) & 0xFFFFFF;
        ((MenuSetting<Integer>) row).set(rgb);
        colors.put(row, new float[] {hsv[0], hsv[1], hsv[2], rgb >>> 16, rgb & 0xFFFF});
    }

    /** The cached HSV of a colour row, rebuilt when its value was changed elsewhere. */
    private float[] hsv(MenuSetting<?> row, int rgb) {
        float[] cached = colors.get(row);
        if (cached != null && (int) cached[3] == rgb >>> 16 && (int) cached[4] == (rgb & 0xFFFF)) return cached;
        float[] hsv = Color.RGBtoHSB(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, null);
        cached = new float[] {hsv[0], hsv[1], hsv[2], rgb >>> 16, rgb & 0xFFFF};
        colors.put(row, cached);
        return cached;
    }

    @SuppressWarnings("unchecked")
    private <T> void apply(MenuSetting<T> row, Object value) {
        Object before = row.get();
        if (row.set((T) value) && !value.equals(before)) changed.run();
    }

    /** Stores the edited text; a rejected text keeps the editor open and marked invalid. */
    @SuppressWarnings("unchecked")
    private void commit() {
        MenuSetting<String> row = (MenuSetting<String>) editing;
        String before = row.get();
        if (!row.set(buffer.value())) {
            invalid = true;
            return;
        }
        editing = null;
        buffer = null;
        if (!before.equals(row.get())) changed.run();
    }

    private int caretAt(float x) {
        String value = buffer.value(), shown = mask(editing, value);
        int low = 0, high = value.codePointCount(0, value.length());
        while (low < high) {
            int mid = (low + high + 1) / 2;
            if (last.canvas.textWidth("medium", 14, shown.substring(0, value.offsetByCodePoints(0, mid))) <= x) low = mid;
            else high = mid - 1;
        }
        return value.offsetByCodePoints(0, low);
    }

    /** Secret text shows one '*' per char, so offsets stay the same. */
    private static String mask(MenuSetting<?> row, String value) {
        if (!row.secret) return value;
        char[] stars = new char[value.length()];
        Arrays.fill(stars, '*');
        return new String(stars);
    }

    private static float height(MenuSetting<?> row) {
        switch (row.kind) {
            case NUMBER: case TEXT: return 72;
            case COLOR: return 144;
            default: return 48;
        }
    }

    private static List<String> wrap(UiFrame frame, String text, float width) {
        List<String> lines = new ArrayList<String>();
        if (text == null || text.isEmpty()) return lines;
        String line = "";
        for (String word : text.split(" +")) {
            String next = line.isEmpty() ? word : line + ' ' + word;
            if (!line.isEmpty() && frame.canvas.textWidth("regular", 13, next) > width) {
                lines.add(line);
                line = word;
            } else line = next;
        }
        lines.add(line);
        return lines;
    }
}
