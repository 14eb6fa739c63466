package neutron.core.module.mods.itemcounter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;

import neutron.core.adapter.session.PortSession;
import neutron.core.module.ModuleManager;
import neutron.spi.port.ConsumableInventory;
import neutron.spi.port.G2mInventory;
import neutron.spi.port.TrackedInventory;
import neutron.spi.state.ItemState;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ItemCounterInventoryTest {
    @TempDir Path directory;
    private Object inventory = "inventory";

    private record Stack(String itemId, int count, List<String> effects) implements ConsumableInventory.Stack {}

    /** Iron by legacy group 265 in two stacks, 64 blocks, and three healing potions, two of them splash. */
    @Test
    void itemAndPotionCountersCountThroughTheInventoryPorts() throws Exception {
        PortSession game = new PortSession();
        game.ports.put(G2mInventory.class, new G2mInventory() {
            @Override public void visit(Visitor visitor) {
                visitor.stack(265, 10, false, false);
                visitor.stack(1, 64, true, false);
                visitor.stack(265, 5, false, false);
                visitor.stack(373, 2, false, true);
            }
            @Override public String name(int group) { return group == 265 ? "Iron Ingot" : null; }
        });
        List<Stack> slots = List.of(new Stack("minecraft:splash_potion", 2, List.of("minecraft:instant_health")),
                new Stack("minecraft:potion", 1, List.of("minecraft:instant_health")),
                new Stack("minecraft:splash_potion", 4, List.of("minecraft:speed")));
        game.ports.put(ConsumableInventory.class, (ConsumableInventory) index -> index < slots.size() ? slots.get(index) : null);
        game.ports.put(TrackedInventory.class, new TrackedInventory() {
            @Override public Object world() { return null; }
            @Override public Object inventoryIdentity() { return inventory; }
            @Override public List<ItemState> ownedStacks() { return null; }
            @Override public boolean skyblock() { return false; }
        });
        ModuleManager modules = game.open(directory);
        assertNotNull(modules.get("Item Counter"));
        assertNotNull(modules.get("Potion Counter"));
        ItemCounterInventory counter = game.session.itemCounterInventory();
        ItemCounts counts = counter.count(true);
        assertEquals(15, counts.total(265));
        assertEquals(64, counts.blocks());
        assertEquals(2, counts.splashHealing());
        assertEquals("Iron Ingot", counter.name(265));
        assertEquals("Item #7", counter.name(7));
        assertEquals(2, counter.countSplashHealing());
        assertEquals(3, counter.countPotions(6));
        inventory = null;
        assertNull(counter.count(false));
    }
}
