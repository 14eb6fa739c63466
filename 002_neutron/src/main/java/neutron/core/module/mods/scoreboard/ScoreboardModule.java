/*
 * Scoreboard: draws the game's scoreboard sidebar as a HUD element of its own, which can be moved
 * and styled, with the score numbers optionally hidden. The SidebarAccess port hands over the title
 * and rows each time the game would draw its sidebar; while the module is enabled the game's
 * drawing is skipped and the latest sidebar is drawn once in the next HUD frame.
 */
package neutron.core.module.mods.scoreboard;

import java.util.List;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.hud.HudElement;
import neutron.core.module.settings.BoolSetting;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.hud.HudLayout;
import neutron.spi.port.SidebarAccess;

/** The scoreboard sidebar, restyled. */
public final class ScoreboardModule extends HudElement {
    private final BoolSetting numbers = register(new BoolSetting("Show Numbers", true));
    private final SidebarAccess port;
    /** The sidebar last handed over and not yet drawn; null when the game drew none since. */
    private volatile String[] pending;

    public ScoreboardModule(GameAccess game, SidebarAccess port) {
        super(game, "Scoreboard", "Moves and restyles the scoreboard sidebar.", Category.HUD,
                100, 50, HudLayout.Anchor.RIGHT, 8, 0, 0xFFFFFFFF);
        this.port = port;
    }

    @Override protected void onEnable() {
        port.replacement((title, rows) -> {
            pending = lines(title, rows);
            return true;
        });
    }

    @Override protected void onDisable() {
        port.replacement(null);
        pending = null;
    }

    /** The title, then one line per row: its name and, when shown, its score. */
    String[] lines(String title, List<SidebarAccess.Row> rows) {
        String[] lines = new String[rows.size() + 1];
        lines[0] = title;
        for (int i = 0; i < rows.size(); i++) {
            SidebarAccess.Row row = rows.get(i);
            lines[i + 1] = numbers.isOn() ? row.name() + "  " + row.score() : row.name();
        }
        return lines;
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        String[] lines = pending;
        pending = null;
        if (lines != null) drawLines(r, screenWidth, screenHeight, r.value, lines, null);
    }
}
