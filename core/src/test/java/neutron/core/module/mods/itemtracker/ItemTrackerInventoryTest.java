package neutron.core.module.mods.itemtracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import neutron.core.adapter.session.PortSession;
import neutron.core.features.itemtracker.InventoryChanges;
import neutron.spi.port.TrackedInventory;
import neutron.spi.state.ItemState;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ItemTrackerInventoryTest {
    @TempDir Path directory;

    @Test
    void theTrackerTotalsTheTrackedInventoryPortsStacks() throws Exception {
        PortSession game = new PortSession();
        game.ports.put(TrackedInventory.class, new TrackedInventory() {
            @Override public Object world() { return "world"; }
            @Override public Object inventoryIdentity() { return "inventory"; }
            @Override public List<ItemState> ownedStacks() {
                return List.of(new ItemState("minecraft:apple", "Apple", 3, 0, 0),
                        new ItemState("minecraft:apple", "Apple", 2, 0, 0),
                        new ItemState("minecraft:apple", "Golden", 1, 0, 0));
            }
            @Override public boolean skyblock() { return true; }
        });
        assertNotNull(game.open(directory).get("Item Tracker"));
        ItemTrackerInventory tracker = game.session.itemTrackerInventory();
        assertEquals("world", tracker.world());
        assertEquals(true, tracker.isSkyblock(tracker.world()));
        assertEquals(Map.of(new InventoryChanges.Item("minecraft:apple", "Apple"), 5L,
                new InventoryChanges.Item("minecraft:apple", "Golden"), 1L), tracker.snapshot(tracker.playerInventory()));
    }
}
