/*
 * The module grid: one card per module in as many columns as fit, each with its icon, name,
 * category, an on/off pill and, where the model allows, a favourite star. Left on a card toggles
 * its module and right opens its settings; the star and the three-dot button have their own left
 * actions.
 * Cards scroll inside the body; the caller's Scroll eases the offset, and hit areas are cut to the
 * visible part of the body so hidden cards take no clicks.
 */
package neutron.core.portable.menu;

import java.util.List;

import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.core.ui.theme.Theme;

public final class ModuleGrid {
    private static final float GAP = 9, MIN_CARD_W = 171, CARD_H = 92;
    private static final float CLASSIC_GAP = 12, CLASSIC_MIN_CARD_W = 206, CLASSIC_CARD_H = 100;
    /** The star glyph; the menu's icon font holds it beside the module glyphs. */
    static final String STAR = "\uf005";

    /** How the grid reads and acts on one kind of module. */
    public interface Model<M> {
        String name(M module);

        String glyph(M module);

        boolean enabled(M module);

        String category(M module);

        default boolean canFavorite() {
            return false;
        }

        boolean favorite(M module);

        void toggleFavorite(M module);

        void toggle(M module);

        void settings(M module);
    }

    /** Reports the scroll limit and frame time; returns the offset to draw at. */
    public interface Scroll {
        float scroll(float limit, float dt);
    }

    /** Receives one clickable rectangle with its left and right actions (either may be null). */
    public interface Hits {
        void hit(float x, float y, float width, float height, Runnable primary, Runnable secondary);
    }

    /** Frame time and eased per-key values for hover and switch animations. */
    public interface Motion {
        float dt();

        float approach(String key, float target, float speed);
    }

    private ModuleGrid() {
    }

    public static <M> void draw(UiFrame frame, UiTheme theme, boolean classic, int onAccent, List<M> modules,
                                Model<M> model, boolean browsing, PixelRect body, Motion motion, Scroll scroll,
                                Hits hits, float mx, float my, float opacity) {
        float gap = classic ? CLASSIC_GAP : GAP, cardHeight = classic ? CLASSIC_CARD_H : CARD_H;
        int columns = Math.max(1, (int) ((body.width + gap) / ((classic ? CLASSIC_MIN_CARD_W : MIN_CARD_W) + gap)));
        float cardWidth = (body.width - gap * (columns - 1)) / columns;
        int rows = (modules.size() + columns - 1) / columns;
        float offset = scroll.scroll(rows * (cardHeight + gap) - gap - body.height, motion.dt());
        if (modules.isEmpty()) {
            String empty = browsing ? "No modules in this view" : "No modules match your search";
            frame.canvas.centeredTextY("medium", 14, empty, body.x + (body.width
                    - frame.canvas.textWidth("medium", 14, empty)) / 2, body.y + 40, Theme.fade(0xFFAAAAAA, opacity));
            return;
        }
        frame.clipped(body, () -> {
            for (int i = 0; i < modules.size(); i++) {
                float x = body.x + i % columns * (cardWidth + gap), y = body.y - offset + i / columns * (cardHeight + gap);
                if (y + cardHeight <= body.y || y >= body.y + body.height) continue;
                card(frame, theme, classic, onAccent, modules.get(i), model, new PixelRect(x, y, cardWidth, cardHeight),
                        body, motion, hits, mx, my, opacity);
            }
        });
    }

    /** Draws one card and registers its star, settings and card hits, in that order. */
    static <M> void card(UiFrame frame, UiTheme theme, boolean classic, int onAccent, final M module,
                         final Model<M> model, PixelRect card, PixelRect visible, Motion motion, Hits hits,
                         float mx, float my, float opacity) {
        String name = model.name(module);
        boolean enabled = model.enabled(module), over = card.contains(mx, my) && visible.contains(mx, my);
        float hover = motion.approach("grid:hover:" + name, over ? 1 : 0, 22f);
        float on = motion.approach("grid:on:" + name, enabled ? 1 : 0, 20f);
        float radius = classic ? theme.tileRadius : 8;
        frame.canvas.rounded(card.x, card.y, card.width, card.height, radius,
                Theme.fade(classic ? theme.tile : Theme.mix(0xFF1A1A1A, 0xFF242424, hover), opacity));
        if (classic && hover > 0) frame.canvas.rounded(card.x, card.y, card.width, card.height, radius,
                Theme.fade(0x0AFFFFFF, opacity * hover));
        frame.canvas.ring(card.x, card.y, card.width, card.height, radius, 1,
                Theme.fade(Theme.mix(classic ? theme.border : 0x14FFFFFF, Theme.alpha(theme.accent, 0.6f), on), opacity));
        String glyph = model.glyph(module);
        if (glyph != null) frame.canvas.text("icons", 21, glyph, card.x + 12, card.y + 12,
                Theme.fade(Theme.mix(0xFFAAAAAA, theme.accent, on), opacity), Theme.fade(Theme.mix(0xFFAAAAAA, theme.accent, on), opacity));
        float textWidth = card.width - 24;
        frame.canvas.text("tile-name", 16, frame.ellipsis("tile-name", 16, name, textWidth), card.x + 12,
                card.y + card.height - 46, Theme.fade(0xFFFFFFFF, opacity), Theme.fade(0xFFFFFFFF, opacity));
        frame.canvas.text("regular", 13, frame.ellipsis("regular", 13, model.category(module), textWidth - 44),
                card.x + 12, card.y + card.height - 24, Theme.fade(0xFFAAAAAA, opacity), Theme.fade(0xFFAAAAAA, opacity));
        // The on/off pill at the bottom right slides its fill with the eased state.
        PixelRect pill = new PixelRect(card.x + card.width - 12 - 36, card.y + card.height - 12 - 18, 36, 18);
        frame.canvas.rounded(pill.x, pill.y, pill.width, pill.height, 999,
                Theme.fade(Theme.mix(0x24FFFFFF, theme.accent, on), opacity));
        frame.canvas.rounded(pill.x + 2 + 18 * on, pill.y + 2, 14, 14, 999,
                Theme.fade(Theme.mix(0xFFFFFFFF, onAccent, on), opacity));
        PixelRect more = new PixelRect(card.x + card.width - 30, card.y + 8, 22, 22);
        int dots = Theme.fade(more.contains(mx, my) ? 0xFFFFFFFF : 0xFF888888, opacity);
        for (int i = -1; i <= 1; i++) frame.canvas.rounded(more.x + 9.5f + i * 6, more.y + 9.5f, 3, 3, 999, dots);
        PixelRect star = new PixelRect(more.x - 24, more.y, 22, 22);
        boolean favorite = model.canFavorite() && model.favorite(module);
        if (model.canFavorite() && (favorite || over))
            icon(frame, STAR, star, favorite ? theme.accent : star.contains(mx, my) ? 0xFFFFFFFF : 0xFF666666, opacity);
        if (model.canFavorite()) clippedHit(hits, star, visible, () -> model.toggleFavorite(module), null);
        clippedHit(hits, more, visible, () -> model.settings(module), null);
        clippedHit(hits, card, visible, () -> model.toggle(module), () -> model.settings(module));
    }

    private static void icon(UiFrame frame, String glyph, PixelRect box, int color, float opacity) {
        float width = frame.canvas.textWidth("icons", 14, glyph);
        frame.canvas.centeredTextY("icons", 14, glyph, box.x + (box.width - width) / 2, box.y + box.height / 2,
                Theme.fade(color, opacity));
    }

    /** Adds the part of target inside visible; nothing when they do not overlap. */
    static void clippedHit(Hits hits, PixelRect target, PixelRect visible, Runnable primary, Runnable secondary) {
        float x = Math.max(target.x, visible.x), y = Math.max(target.y, visible.y);
        float right = Math.min(target.x + target.width, visible.x + visible.width);
        float bottom = Math.min(target.y + target.height, visible.y + visible.height);
        if (x < right && y < bottom) hits.hit(x, y, right - x, bottom - y, primary, secondary);
    }
}
