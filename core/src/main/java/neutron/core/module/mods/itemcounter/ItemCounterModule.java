/*
 * Counts items in the player's main inventory once a tick and shows one row per counted kind: the
 * items listed by id, all blocks, and optionally splash potions of healing. Item names come from
 * the game's item registry and are looked up once per id. Registered only where the game hands out
 * the inventory view.
 */
package neutron.core.module.mods.itemcounter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.ModuleManager;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.StringSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** Inventory totals of chosen items, blocks and healing splash potions. */
public final class ItemCounterModule extends HudElement {
    private static final String NAME = "Item Counter";

    private final StringSetting items = register(new StringSetting("Item IDs", "262,368,322", 128));
    private final BoolSetting blocks = register(new BoolSetting("Blocks", true));
    private final BoolSetting splashHealing = register(new BoolSetting("Splash Healing", false));
    private final HudFormat format = new HudFormat(this, null, "{label}: {value}");
    private final Map<Integer, String> names = new HashMap<>();
    /** Rows built on the last tick; empty without an inventory. */
    private HudFormat.Line[] rows = new HudFormat.Line[0];

    private ItemCounterModule(GameAccess game) {
        super(game, NAME, "Counts chosen items, blocks and healing potions in your inventory.", Category.HUD,
                100, 40, HudLayout.Anchor.RIGHT, 8, -60, 0xFFFFFFFF);
    }

    public static void register(ModuleManager modules, GameAccess game) {
        if (game == null || game.itemCounterInventory() != null) modules.register(new ItemCounterModule(game));
        else modules.reject(NAME, "Inventory access is unavailable");
    }

    @Override
    public void onTick() {
        ItemCounterInventory inventory = game.itemCounterInventory();
        try {
            ItemCounts counts = inventory == null ? null : inventory.count(splashHealing.isOn());
            List<HudFormat.Line> next = new ArrayList<>();
            if (counts != null) {
                for (String part : items.get().split(",")) {
                    int id;
                    try { id = Integer.parseInt(part.trim()); } catch (NumberFormatException skipped) { continue; }
                    String name = names.get(id);
                    if (name == null) names.put(id, name = inventory.name(id));
                    next.add(format.row(name, String.valueOf(counts.total(id))));
                }
                if (blocks.isOn()) next.add(format.row("Blocks", String.valueOf(counts.blocks())));
                if (splashHealing.isOn()) next.add(format.row("Splash Healing", String.valueOf(counts.splashHealing())));
            }
            rows = next.toArray(new HudFormat.Line[0]);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Could not count inventory items", failure);
        }
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        drawValues(r, screenWidth, screenHeight, r.value, format, color(), rows);
    }
}
