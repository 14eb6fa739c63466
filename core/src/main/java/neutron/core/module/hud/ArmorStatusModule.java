/*
 * Lists each worn armour piece with its remaining durability. A piece's row turns towards the
 * danger colour as it wears out; pieces without durability show only their name.
 */
package neutron.core.module.hud;

import neutron.core.game.GameAccess;
import neutron.core.game.ItemState;
import neutron.core.module.Category;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** Worn armour with durability. */
public final class ArmorStatusModule extends HudElement {
    public ArmorStatusModule(GameAccess game) {
        super(game, "Armor Status", "Shows your armour and how worn it is.", Category.HUD,
                100, 70, HudLayout.Anchor.RIGHT, 8, 0, 0xFFFFFFFF);
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        ItemState[] armor = game.armor();
        if (armor == null) return;
        String[] lines = new String[armor.length];
        int[] colors = new int[armor.length];
        for (int i = 0; i < armor.length; i++) {
            ItemState item = armor[i];
            lines[i] = item.maxDamage <= 0 ? item.name
                    : item.name + " " + item.remaining() + "/" + item.maxDamage;
            colors[i] = damageColor(1f - item.fraction());
        }
        drawLines(r, screenWidth, screenHeight, r.value, lines, colors);
    }
}
