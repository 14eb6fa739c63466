/*
 * Counts the local player's hits in a row from the combat feed: each hit on a living entity adds
 * one, and the count starts over when the player is hurt or lands no hit for the chosen time. The
 * HUD shows the count while it is above zero.
 */
package neutron.core.module.mods.combo;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.hud.HudElement;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;
import neutron.spi.port.CombatFeed;

/** Hits in a row. */
public final class ComboModule extends HudElement {
    private final NumberSetting timeout = register(new NumberSetting("Reset Time", 1, 10, 0.5, 2));
    private final CombatFeed feed;
    private int combo, idleTicks, lastHurt;

    public ComboModule(GameAccess game) {
        super(game, "Combo", "Shows how many hits you landed in a row.", Category.HUD,
                0, 40, HudLayout.Anchor.TOP_LEFT, 8, 264, 0xFFFFFFFF);
        this.feed = game.feature(CombatFeed.class).orElseThrow();
    }

    @Override
    protected void onEnable() {
        feed.setAttackListener(target -> { combo++; idleTicks = 0; });
    }

    @Override
    protected void onDisable() {
        feed.setAttackListener(null);
        combo = 0;
    }

    @Override
    public void onTick() {
        Object player = feed.player();
        int hurt = player == null ? -1 : feed.hurtTicks(player);
        if (hurt > lastHurt || ++idleTicks > timeout.getDouble() * 20) combo = 0;
        lastHurt = hurt;
    }

    /** The count while a combo runs, else nothing. */
    public String[] lines() {
        return combo == 0 ? new String[0] : new String[] {"Combo: " + combo};
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        drawLines(r, screenWidth, screenHeight, r.label, lines(), null);
    }
}
