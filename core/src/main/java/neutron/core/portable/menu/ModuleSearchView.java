/*
 * The combined search results shown when a query also matches settings: a Modules section with one
 * row per matching module (left toggles it, right opens its settings) and a Settings section with
 * one row per matching setting, naming its module; choosing a setting row hands the match to open.
 * Both sections scroll together inside the body.
 */
package neutron.core.portable.menu;

import java.util.List;
import java.util.function.Consumer;

import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.core.ui.theme.Theme;

public final class ModuleSearchView {
    private static final float HEADER_H = 30, MODULE_H = 40, SETTING_H = 48, GAP = 6, SECTION_GAP = 14;

    private ModuleSearchView() {
    }

    public static <M> void draw(UiFrame frame, UiTheme theme, boolean classic, int onAccent, PixelRect body,
                                List<M> modules, List<ModuleSearch.Match<M>> matches, ModuleGrid.Model<M> model,
                                Consumer<ModuleSearch.Match<M>> open, ModuleGrid.Scroll scroll, ModuleGrid.Hits hits,
                                float dt, float mx, float my, float opacity) {
        float content = (modules.isEmpty() ? 0 : HEADER_H + modules.size() * (MODULE_H + GAP) + SECTION_GAP)
                + HEADER_H + matches.size() * (SETTING_H + GAP) - GAP;
        float offset = scroll.scroll(content - body.height, dt);
        float radius = classic ? theme.tileRadius : 6;
        int plate = classic ? theme.tile : 0xFF202020, border = classic ? theme.border : 0x14FFFFFF;
        int text = Theme.fade(0xFFFFFFFF, opacity), muted = Theme.fade(0xFFAAAAAA, opacity);
        frame.clipped(body, () -> {
            float y = body.y - offset;
            if (!modules.isEmpty()) {
                header(frame, "Modules", modules.size(), body.x, y, muted);
                y += HEADER_H;
                for (final M module : modules) {
                    PixelRect row = new PixelRect(body.x, y, body.width, MODULE_H);
                    y += MODULE_H + GAP;
                    if (!visible(row, body)) continue;
                    boolean on = model.enabled(module);
                    plate(frame, row, radius, plate, border, row.contains(mx, my) && body.contains(mx, my), opacity);
                    String glyph = model.glyph(module);
                    if (glyph != null) frame.canvas.centeredTextY("icons", 14, glyph, row.x + 12, row.y + MODULE_H / 2,
                            Theme.fade(on ? theme.accent : 0xFFAAAAAA, opacity));
                    String name = frame.ellipsis("medium", 14, model.name(module), row.width - 160);
                    frame.canvas.centeredTextY("medium", 14, name, row.x + 36, row.y + MODULE_H / 2, text);
                    frame.canvas.centeredTextY("regular", 13, model.category(module),
                            row.x + 44 + frame.canvas.textWidth("medium", 14, name), row.y + MODULE_H / 2, muted);
                    float pillX = row.x + row.width - 12 - 36, pillY = row.y + (MODULE_H - 18) / 2;
                    frame.canvas.rounded(pillX, pillY, 36, 18, 999, Theme.fade(on ? theme.accent : 0x24FFFFFF, opacity));
                    frame.canvas.rounded(pillX + (on ? 20 : 2), pillY + 2, 14, 14, 999,
                            Theme.fade(on ? onAccent : 0xFFFFFFFF, opacity));
                    ModuleGrid.clippedHit(hits, row, body, () -> model.toggle(module), () -> model.settings(module));
                }
                y += SECTION_GAP - GAP;
            }
            header(frame, "Settings", matches.size(), body.x, y, muted);
            y += HEADER_H;
            for (final ModuleSearch.Match<M> match : matches) {
                PixelRect row = new PixelRect(body.x, y, body.width, SETTING_H);
                y += SETTING_H + GAP;
                if (!visible(row, body)) continue;
                plate(frame, row, radius, plate, border, row.contains(mx, my) && body.contains(mx, my), opacity);
                String label = match.setting.presentation.label.isEmpty() ? match.setting.key
                        : match.setting.presentation.label;
                frame.canvas.text("medium", 14, frame.ellipsis("medium", 14, label, row.width - 24), row.x + 12,
                        row.y + 6, text, text);
                String group = match.setting.presentation.group;
                String where = model.name(match.module) + (group.isEmpty() ? "" : " / " + group);
                frame.canvas.text("regular", 13, frame.ellipsis("regular", 13, where, row.width - 24), row.x + 12,
                        row.y + 26, Theme.fade(theme.accent, opacity), Theme.fade(theme.accent, opacity));
                ModuleGrid.clippedHit(hits, row, body, () -> open.accept(match), () -> open.accept(match));
            }
        });
    }

    private static void header(UiFrame frame, String title, int count, float x, float y, int color) {
        frame.canvas.centeredTextY("medium", 13, title + "  " + count, x + 2, y + HEADER_H / 2, color);
    }

    private static void plate(UiFrame frame, PixelRect row, float radius, int fill, int border, boolean hovered,
                              float opacity) {
        frame.canvas.rounded(row.x, row.y, row.width, row.height, radius, Theme.fade(fill, opacity));
        if (hovered) frame.canvas.rounded(row.x, row.y, row.width, row.height, radius, Theme.fade(0x0AFFFFFF, opacity));
        frame.canvas.ring(row.x, row.y, row.width, row.height, radius, 1, Theme.fade(border, opacity));
    }

    private static boolean visible(PixelRect row, PixelRect body) {
        return row.y + row.height > body.y && row.y < body.y + body.height;
    }
}
