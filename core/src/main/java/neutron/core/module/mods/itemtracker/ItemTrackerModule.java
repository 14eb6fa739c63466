/*
 * Shows what enters and leaves the player's inventory. Each tick the inventory totals are compared
 * with the previous tick's; every change becomes a "+3 Apple" or "-1 Apple" row that stays for the
 * chosen number of seconds, and further changes of the same item add to its row. A new world or a
 * missing inventory starts over without reporting. With SkyBlock Only, tracking runs only while
 * the sidebar reads SKYBLOCK. Registered only where the game hands out the tracker's inventory
 * access.
 */
package neutron.core.module.mods.itemtracker;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import neutron.core.features.itemtracker.InventoryChanges;
import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.ModuleManager;
import neutron.core.module.hud.HudElement;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** Recent inventory gains and losses. */
public final class ItemTrackerModule extends HudElement {
    private static final String NAME = "Item Tracker";

    private final BoolSetting skyblockOnly = register(new BoolSetting("SkyBlock Only", true));
    private final NumberSetting seconds = register(new NumberSetting("Duration", 1, 30, 1, 5));
    private Object world;
    private Map<InventoryChanges.Item, Long> previous;
    /** Net change per item and when it last changed, newest last. */
    private final Map<InventoryChanges.Item, long[]> changes = new LinkedHashMap<>();

    private ItemTrackerModule(GameAccess game) {
        super(game, NAME, "Shows items entering and leaving your inventory.", Category.HUD,
                100, 60, HudLayout.Anchor.RIGHT, 8, 60, 0xFFFFFFFF);
    }

    public static void register(ModuleManager modules, GameAccess game) {
        if (game == null || game.itemTrackerInventory() != null) modules.register(new ItemTrackerModule(game));
        else modules.reject(NAME, "Inventory access is unavailable");
    }

    @Override
    public void onTick() {
        long now = System.currentTimeMillis();
        changes.values().removeIf(change -> now - change[1] > seconds.getDouble() * 1000);
        ItemTrackerInventory inventory = game.itemTrackerInventory();
        try {
            Object current = inventory == null ? null : inventory.world();
            Map<InventoryChanges.Item, Long> totals = current == null
                    || skyblockOnly.isOn() && !inventory.isSkyblock(current) ? null
                    : inventory.snapshot(inventory.playerInventory());
            if (totals != null && previous != null && current == world) record(totals, now);
            world = current;
            previous = totals;
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Could not read the inventory", failure);
        }
    }

    private void record(Map<InventoryChanges.Item, Long> totals, long now) {
        Set<InventoryChanges.Item> items = new HashSet<>(totals.keySet());
        items.addAll(previous.keySet());
        for (InventoryChanges.Item item : items) {
            long delta = totals.getOrDefault(item, 0L) - previous.getOrDefault(item, 0L);
            if (delta == 0) continue;
            long[] change = changes.remove(item);
            long net = (change == null ? 0 : change[0]) + delta;
            if (net != 0) changes.put(item, new long[] {net, now});
        }
    }

    @Override
    protected void onDisable() {
        changes.clear();
        previous = null;
        world = null;
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        String[] lines = new String[changes.size()];
        int[] colors = new int[lines.length];
        int i = 0;
        for (Map.Entry<InventoryChanges.Item, long[]> entry : changes.entrySet()) {
            long net = entry.getValue()[0];
            lines[i] = (net > 0 ? "+" : "") + net + " " + entry.getKey().name;
            colors[i++] = net > 0 ? 0xFF55FF55 : 0xFFFF5555;
        }
        drawLines(r, screenWidth, screenHeight, r.value, lines, colors);
    }
}
