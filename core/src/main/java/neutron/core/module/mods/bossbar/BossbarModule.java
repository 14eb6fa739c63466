/*
 * Draws the boss bars in a movable HUD panel in place of the game's: while enabled it is the boss
 * feed's renderer, keeping the bars of the latest frame, and the panel shows each bar's name and
 * progress in percent. Disabling hands the drawing back to the game.
 */
package neutron.core.module.mods.bossbar;

import java.util.List;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.hud.HudElement;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;
import neutron.spi.port.BossFeed;

/** Boss bar names and progress. */
public final class BossbarModule extends HudElement {
    private final BossFeed feed;
    private volatile List<BossFeed.Bar> bars = List.of();

    public BossbarModule(GameAccess game) {
        super(game, "Bossbar", "Shows the boss bars in a movable panel.", Category.HUD,
                50, 2, HudLayout.Anchor.TOP, 0, 8, 0xFFFFFFFF);
        this.feed = game.feature(BossFeed.class).orElseThrow();
    }

    @Override
    protected void onEnable() {
        feed.setRenderer((canvas, frame, shown) -> bars = List.copyOf(shown));
    }

    @Override
    protected void onDisable() {
        feed.setRenderer(null);
        bars = List.of();
    }

    /** One row per bar: its name and progress in percent. */
    public String[] lines() {
        List<BossFeed.Bar> shown = bars;
        String[] lines = new String[shown.size()];
        for (int i = 0; i < lines.length; i++)
            lines[i] = shown.get(i).name() + " " + Math.round(shown.get(i).progress() * 100) + "%";
        return lines;
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        drawLines(r, screenWidth, screenHeight, r.label, lines(), null);
    }
}
