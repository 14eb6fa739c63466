/*
 * The side rail beside the module grid: a heading, the filter entries (a null entry means all
 * categories) and the page links below them. fits decides whether the rail leaves the grid enough
 * room; without it the links go to a footer row under the grid instead. Links are the menu's own
 * pages; Cosmetics and Emotes open the modules of those names, which therefore never sit in the
 * grid.
 */
package neutron.core.portable.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.core.ui.theme.Theme;

public final class MenuRail {
    private static final float RAIL_W = 170, GAP = 16, HEADING_H = 28, ROW_H = 28, LINKS_GAP = 12, FOOTER_H = 30;

    public enum Link {
        INTERFACE("Interface"), PROFILES("Profiles"), ACCOUNTS("Accounts"), VIDEO("Video"),
        COSMETICS("Cosmetics"), EMOTES("Emotes");

        private final String label;

        Link(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }

        /** True for a module reached through its own link rather than the grid. */
        public static boolean dedicatedModule(String name) {
            return COSMETICS.label.equals(name) || EMOTES.label.equals(name);
        }

        /** The links to show, in declaration order, given what this session has. */
        public static List<Link> available(boolean video, boolean cosmetics, boolean emotes, boolean profiles) {
            List<Link> links = new ArrayList<Link>();
            for (Link link : values()) {
                if (link == VIDEO && !video || link == COSMETICS && !cosmetics || link == EMOTES && !emotes
                        || link == PROFILES && !profiles) continue;
                links.add(link);
            }
            return links;
        }
    }

    private MenuRail() {
    }

    /** Whether a rail with these rows fits beside a grid at least minimumGrid wide. */
    public static boolean fits(float width, float height, float minimumGrid, int filters, int links) {
        return width - RAIL_W - GAP >= minimumGrid && height >= railHeight(filters, links);
    }

    private static float railHeight(int filters, int links) {
        return HEADING_H + filters * ROW_H + LINKS_GAP + links * ROW_H;
    }

    /** Draws the rail at the body's left and returns what is left of the body for the grid. */
    public static PixelRect draw(UiFrame frame, UiTheme theme, PixelRect body, String heading, List<String> filters,
                                 Predicate<String> active, BiConsumer<PixelRect, String> filterHit, List<Link> links,
                                 BiConsumer<PixelRect, Link> linkHit, float mx, float my, float opacity) {
        frame.canvas.text("regular", 13, heading, body.x + 8, body.y + 4, Theme.fade(0xFFAAAAAA, opacity),
                Theme.fade(0xFFAAAAAA, opacity));
        float y = body.y + HEADING_H;
        for (String filter : filters) {
            PixelRect row = new PixelRect(body.x, y, RAIL_W, ROW_H);
            entry(frame, theme, row, filter == null ? "All categories" : filter, active.test(filter), mx, my, opacity);
            filterHit.accept(row, filter);
            y += ROW_H;
        }
        y += LINKS_GAP;
        frame.canvas.rect(body.x + 8, y - LINKS_GAP / 2, RAIL_W - 16, 1, Theme.fade(0x14FFFFFF, opacity));
        for (Link link : links) {
            PixelRect row = new PixelRect(body.x, y, RAIL_W, ROW_H);
            entry(frame, theme, row, link.label(), false, mx, my, opacity);
            linkHit.accept(row, link);
            y += ROW_H;
        }
        return new PixelRect(body.x + RAIL_W + GAP, body.y, Math.max(0, body.width - RAIL_W - GAP), body.height);
    }

    /** Draws the links in one row at the bottom of the body and returns where the grid must end. */
    public static float footer(UiFrame frame, UiTheme theme, PixelRect body, List<Link> links,
                               BiConsumer<PixelRect, Link> linkHit, float mx, float my, float opacity) {
        float bottom = body.y + body.height, top = bottom - FOOTER_H, x = body.x;
        for (Link link : links) {
            float width = frame.canvas.textWidth("medium", 13, link.label()) + 24;
            PixelRect button = new PixelRect(x, top, width, FOOTER_H);
            frame.button(button, link.label(), button.contains(mx, my), false, theme.accent, opacity);
            linkHit.accept(button, link);
            x += width + 8;
        }
        return top - 10;
    }

    private static void entry(UiFrame frame, UiTheme theme, PixelRect row, String label, boolean active, float mx,
                              float my, float opacity) {
        if (active || row.contains(mx, my))
            frame.canvas.rounded(row.x, row.y + 2, row.width, row.height - 4, 5,
                    Theme.fade(active ? Theme.alpha(theme.accent, 0.18f) : 0x0AFFFFFF, opacity));
        String shown = frame.ellipsis("medium", 13, label, row.width - 20);
        frame.canvas.centeredTextY("medium", 13, shown, row.x + 10, row.y + row.height / 2,
                Theme.fade(active ? theme.accent : 0xFFFFFFFF, opacity));
    }
}
