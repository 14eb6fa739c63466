/*
 * Scoreboard: draws the game's scoreboard sidebar as a HUD element of its own, which can be moved
 * and styled, with the score numbers optionally hidden. The SidebarAccess port hands over the title
 * and rows each time the game would draw its sidebar; while the module is enabled the game's
 * drawing is skipped and the latest sidebar is drawn once in the next HUD frame. On 1.8.9 the
 * game's renderScoreboard asks Bridge.sidebar, and the rows are built as Sidebar lays them out from
 * the objective's sorted scores.
 */
package neutron.core.module.mods.scoreboard;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import neutron.bridge.Bridge;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.ModuleManager;
import neutron.core.module.hud.HudElement;
import neutron.core.module.settings.BoolSetting;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.hud.HudLayout;
import neutron.spi.port.SidebarAccess;

/** The scoreboard sidebar, restyled. */
public final class ScoreboardModule extends HudElement {
    private final BoolSetting numbers = register(new BoolSetting("Show Numbers", true));
    private static final Pattern FORMATTING = Pattern.compile("(?i)\u00A7[0-9A-FK-OR]");

    private final SidebarAccess port;
    /** 1.8.9: the objective's scores; null on the modern releases. */
    private final RenderAccess.Scoreboard scores;
    /** The sidebar last handed over and not yet drawn; null when the game drew none since. */
    volatile String[] pending;

    public ScoreboardModule(GameAccess game, SidebarAccess port) {
        this(game, port, null);
    }

    private ScoreboardModule(GameAccess game, SidebarAccess port, RenderAccess.Scoreboard scores) {
        super(game, "Scoreboard", "Moves and restyles the scoreboard sidebar.", Category.HUD,
                100, 50, HudLayout.Anchor.RIGHT, 8, 0, 0xFFFFFFFF);
        this.port = port;
        this.scores = scores;
    }

    /** 1.8.9: registers where renderScoreboard is patched, and binds it to Bridge. */
    public static void register(ModuleManager modules, GameAccess game, boolean patched) {
        if (game.scoreboard() == null || !patched) {
            modules.reject("Scoreboard", "The sidebar is not patched");
            return;
        }
        ScoreboardModule module = new ScoreboardModule(game, null, game.scoreboard());
        modules.register(module);
        Bridge.bindSidebar(module::replace);
    }

    /** 1.8.9: takes the objective's sidebar while enabled. */
    private boolean replace(Object objective) {
        if (!isEnabled()) return false;
        List<Sidebar.Row> rows = Sidebar.visibleRows(scores.scores(objective), scores::holder,
                (score, holder) -> new Sidebar.Row(scores.teamName(objective, holder), scores.points(score)));
        Sidebar sidebar = new Sidebar(plain(scores.title(objective)), rows);
        List<SidebarAccess.Row> plain = new ArrayList<>();
        for (Sidebar.Row row : sidebar.rows) plain.add(new SidebarAccess.Row(plain(row.name), row.points));
        pending = lines(sidebar.title, plain);
        return true;
    }

    private static String plain(String text) {
        return FORMATTING.matcher(text).replaceAll("");
    }

    @Override protected void onEnable() {
        if (port == null) return;
        port.replacement((title, rows) -> {
            pending = lines(title, rows);
            return true;
        });
    }

    @Override protected void onDisable() {
        if (port != null) port.replacement(null);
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
