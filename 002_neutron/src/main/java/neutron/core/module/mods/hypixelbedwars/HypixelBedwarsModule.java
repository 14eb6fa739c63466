/*
 * Shows the Bed Wars currencies the player carries: iron, gold, diamonds and emeralds, counted by
 * item id once a tick through the game's Bed Wars handle. Registered only where the game hands it
 * out; nothing is drawn without an inventory.
 */
package neutron.core.module.mods.hypixelbedwars;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.ModuleManager;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFormat;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** Bed Wars resource counts. */
public final class HypixelBedwarsModule extends HudElement {
    private static final String NAME = "Hypixel Bedwars";
    private static final String[] LABELS = {"Iron", "Gold", "Diamond", "Emerald"};
    /** Item ids of iron ingots, gold ingots, diamonds and emeralds. */
    private static final int[] IDS = {265, 266, 264, 388};
    private static final int[] COLORS = {0xFFD8D8D8, 0xFFFFD83D, 0xFF55FFFF, 0xFF55FF55};

    private final HudFormat format = new HudFormat(this, null, "{label}: {value}");
    /** Counts from the last tick; null without an inventory. */
    private long[] counts;

    private HypixelBedwarsModule(GameAccess game) {
        super(game, NAME, "Shows the iron, gold, diamonds and emeralds you carry.", Category.HUD,
                100, 30, HudLayout.Anchor.RIGHT, 8, -120, 0xFFFFFFFF);
    }

    public static void register(ModuleManager modules, GameAccess game) {
        if (game == null || game.bedwarsAccess() != null) modules.register(new HypixelBedwarsModule(game));
        else modules.reject(NAME, "Bed Wars details are unavailable");
    }

    @Override
    public void onTick() {
        RenderAccess.Bedwars bedwars = game.bedwarsAccess();
        long[] next = new long[IDS.length];
        for (int i = 0; i < IDS.length; i++) {
            next[i] = bedwars == null ? -1 : bedwars.carried(IDS[i]);
            if (next[i] < 0) {
                counts = null;
                return;
            }
        }
        counts = next;
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        long[] current = counts;
        if (current == null) return;
        HudFormat.Line[] rows = new HudFormat.Line[IDS.length];
        for (int i = 0; i < rows.length; i++) rows[i] = format.row(LABELS[i], String.valueOf(current[i]));
        drawValues(r, screenWidth, screenHeight, r.value, format, COLORS, rows);
    }
}
