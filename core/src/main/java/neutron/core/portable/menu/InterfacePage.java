/*
 * Lays out the Interface page: the style presets, the interface scale, the menu's style settings,
 * a button that puts the window back to its default place and size, and the developer section.
 * The page only places things; Controls draws the plates, preset buttons, setting rows and action
 * buttons and makes them clickable. contentHeight adds up the same layout for the scroll range.
 */
package neutron.core.portable.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFrame;
import neutron.core.ui.theme.MenuStyle;
import neutron.core.ui.theme.Theme;

public final class InterfacePage {
    private static final float PAD = 20, TITLE_H = 60, COLUMN_W = 600, HEADING_H = 28, GAP = 8, SECTION_GAP = 16;
    private static final float PRESET_W = 72, PRESET_H = 28, INSET = 12, ACTION_H = 32;
    private static final String RESET = "Reset window";

    /** Draws the parts of the page for settings of type S. */
    public interface Controls<S> {
        void plate(PixelRect bounds);

        void preset(String name, PixelRect bounds, boolean active);

        void setting(S setting, PixelRect bounds);

        void action(String label, PixelRect bounds, boolean focused, Runnable invoke);
    }

    private InterfacePage() {
    }

    /** The centred column under the title strip, down to bodyBottom. */
    public static PixelRect body(PixelRect window, float bodyBottom) {
        float width = Math.min(COLUMN_W, window.width - PAD * 2), top = window.y + TITLE_H;
        return new PixelRect(window.x + (window.width - width) / 2, top, width, Math.max(0, bodyBottom - top));
    }

    public static <S> float contentHeight(S scale, List<S> settings, ToIntFunction<S> height,
                                          DeveloperSettings developer, float width) {
        float total = HEADING_H + presetRows(width) * (PRESET_H + GAP) + SECTION_GAP - GAP;
        total += HEADING_H + height.applyAsInt(scale) + GAP;
        for (S setting : settings) total += height.applyAsInt(setting) + GAP;
        total += SECTION_GAP - GAP + HEADING_H + ACTION_H + SECTION_GAP;
        return total + developer.height();
    }

    public static <S> void draw(UiFrame frame, PixelRect body, float scroll, String preset, int text, S scale,
                                List<S> settings, ToIntFunction<S> height, Runnable resetWindow,
                                DeveloperSettings developer, Controls<S> controls) {
        frame.clipped(body, () -> {
            float y = body.y - scroll;
            y = heading(frame, "Style", body.x, y, text);
            int perRow = Math.max(1, (int) ((body.width + GAP) / (PRESET_W + GAP)));
            for (int i = 0; i < MenuStyle.PRESETS.size(); i++) {
                String name = MenuStyle.PRESETS.get(i);
                controls.preset(name, new PixelRect(body.x + i % perRow * (PRESET_W + GAP),
                        y + i / perRow * (PRESET_H + GAP), PRESET_W, PRESET_H), name.equals(preset));
            }
            y += presetRows(body.width) * (PRESET_H + GAP) - GAP + SECTION_GAP;
            y = heading(frame, "Appearance", body.x, y, text);
            for (S setting : concat(scale, settings)) {
                float rowHeight = height.applyAsInt(setting);
                if (y + rowHeight > body.y && y < body.y + body.height) {
                    controls.plate(new PixelRect(body.x, y, body.width, rowHeight));
                    controls.setting(setting, new PixelRect(body.x + INSET, y, body.width - INSET * 2, rowHeight));
                }
                y += rowHeight + GAP;
            }
            y = heading(frame, "Window", body.x, y + SECTION_GAP - GAP, text);
            float resetWidth = frame.canvas.textWidth("medium", 13, RESET) + 32;
            controls.action(RESET, new PixelRect(body.x, y, resetWidth, ACTION_H), false, resetWindow);
            y += ACTION_H + SECTION_GAP;
            developer.draw(frame, body.x, y, y - body.y + scroll, body.width, text, controls);
        });
    }

    private static <S> List<S> concat(S first, List<S> rest) {
        List<S> all = new ArrayList<S>(rest.size() + 1);
        all.add(first);
        all.addAll(rest);
        return all;
    }

    private static int presetRows(float width) {
        int perRow = Math.max(1, (int) ((width + GAP) / (PRESET_W + GAP)));
        return (MenuStyle.PRESETS.size() + perRow - 1) / perRow;
    }

    private static float heading(UiFrame frame, String title, float x, float y, int text) {
        frame.canvas.centeredTextY("medium", 13, title, x, y + HEADING_H / 2, Theme.fade(0xFFAAAAAA, Theme.a(text)));
        return y + HEADING_H;
    }
}
