/*
 * Shows how many healing potions the player carries: splash potions of healing only, or every
 * potion of healing, drinkable or splash. Counted once a tick; registered only where the game
 * hands out the inventory view.
 */
package neutron.core.module.mods.potioncounter;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.ModuleManager;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.mods.itemcounter.ItemCounterInventory;
import neutron.core.module.settings.ModeSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** Healing potion count. */
public final class PotionCounterModule extends HudElement {
    private static final String NAME = "Potion Counter";
    /** Effect id of instant health. */
    private static final int INSTANT_HEALTH = 6;

    private final ModeSetting potions = register(new ModeSetting("Potions",
            new String[] {"Splash Healing", "All Healing"}, "Splash Healing"));
    private final HudFormat format = new HudFormat(this, "Pots", "{label}: {value}");
    /** Count from the last tick, or -1 without an inventory. */
    private long count = -1;

    private PotionCounterModule(GameAccess game) {
        super(game, NAME, "Counts the healing potions in your inventory.", Category.HUD,
                0, 36, HudLayout.Anchor.TOP_LEFT, 8, 296, 0xFFFFFFFF);
    }

    public static void register(ModuleManager modules, GameAccess game) {
        if (game == null || game.itemCounterInventory() != null) modules.register(new PotionCounterModule(game));
        else modules.reject(NAME, "Inventory access is unavailable");
    }

    @Override
    public void onTick() {
        ItemCounterInventory inventory = game.itemCounterInventory();
        try {
            count = inventory == null || inventory.playerInventory() == null ? -1
                    : "All Healing".equals(potions.get()) ? inventory.countPotions(INSTANT_HEALTH)
                    : inventory.countSplashHealing();
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Could not count potions", failure);
        }
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        if (count < 0) return;
        drawSingleValue(r, screenWidth, screenHeight, boxWidth.getFloat(), format, color(),
                format.line(String.valueOf(count)));
    }
}
