/*
 * Lays out the video page: a row of group tabs under the title strip and, below it, one row per
 * module of the chosen group with its icon, name, description and switch. The page only places
 * things; Controls draws the tabs, plates and switches and registers their actions. Modern style
 * uses the window's full width; classic style a centred column.
 */
package neutron.core.portable.menu;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFrame;

public final class VideoPage {
    private static final float PAD = 20, TITLE_H = 60, TAB_H = 30, TAB_GAP = 8, ROW_H = 58, ROW_GAP = 8;
    private static final float COLUMN_W = 600, SWITCH_W = 36, SWITCH_H = 20;

    /** What the page draws through and acts on, for groups G and modules M. */
    public interface Controls<G, M> {
        void tab(G group, PixelRect bounds, boolean active);

        void plate(M module, PixelRect bounds, boolean hovered);

        String name(M module);

        String description(M module);

        String icon(M module);

        void toggle(M module, PixelRect bounds);

        void actions(M module, PixelRect toggle, PixelRect row);
    }

    private VideoPage() {
    }

    /** Draws the tabs and returns the body the rows scroll in. */
    public static <G, M> PixelRect tabs(UiFrame frame, PixelRect window, float bodyBottom, boolean classic,
                                        Map<G, List<M>> groups, Function<G, String> label, G active,
                                        Controls<G, M> controls) {
        PixelRect column = column(window, classic);
        float x = column.x, y = window.y + TITLE_H + 4;
        for (G group : groups.keySet()) {
            String text = label.apply(group);
            float width = frame.canvas.textWidth("medium", 13, text) + 28;
            controls.tab(group, new PixelRect(x, y, width, TAB_H), group.equals(active));
            x += width + TAB_GAP;
        }
        float top = y + TAB_H + 12;
        return new PixelRect(column.x, top, column.width, Math.max(0, bodyBottom - top));
    }

    /** The height of rows stacked with their gaps. */
    public static float contentHeight(int rows) {
        return rows == 0 ? 0 : rows * (ROW_H + ROW_GAP) - ROW_GAP;
    }

    public static <G, M> void rows(UiFrame frame, PixelRect body, float scroll, List<M> modules, boolean classic,
                                   float mx, float my, int text, int muted, int accent, Controls<G, M> controls) {
        frame.clipped(body, () -> {
            for (int i = 0; i < modules.size(); i++) {
                M module = modules.get(i);
                PixelRect row = new PixelRect(body.x, body.y - scroll + i * (ROW_H + ROW_GAP), body.width, ROW_H);
                if (row.y + ROW_H <= body.y || row.y >= body.y + body.height) continue;
                controls.plate(module, row, row.contains(mx, my) && body.contains(mx, my));
                float textX = row.x + 14;
                String icon = controls.icon(module);
                if (icon != null) {
                    frame.canvas.centeredTextY("icons", 21, icon, row.x + 14, row.y + ROW_H / 2, classic ? muted : accent);
                    textX = row.x + 48;
                }
                PixelRect toggle = new PixelRect(row.x + row.width - 14 - SWITCH_W, row.y + (ROW_H - SWITCH_H) / 2,
                        SWITCH_W, SWITCH_H);
                float textWidth = toggle.x - 12 - textX;
                frame.canvas.text("medium", 14, frame.ellipsis("medium", 14, controls.name(module), textWidth), textX,
                        row.y + 9, text, text);
                frame.canvas.text("regular", 13, frame.ellipsis("regular", 13, controls.description(module), textWidth),
                        textX, row.y + 30, muted, muted);
                controls.toggle(module, toggle);
                controls.actions(module, toggle, row);
            }
        });
    }

    private static PixelRect column(PixelRect window, boolean classic) {
        if (!classic) return new PixelRect(window.x + PAD, window.y, window.width - PAD * 2, window.height);
        float width = Math.min(COLUMN_W, window.width - PAD * 2);
        return new PixelRect(window.x + (window.width - width) / 2, window.y, width, window.height);
    }
}
