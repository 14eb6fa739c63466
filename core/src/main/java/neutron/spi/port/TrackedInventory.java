/*
 * The local player's inventory as an item tracker reads it: the world, an identity that changes
 * with the inventory, the named stacks held, and whether the sidebar reads SKYBLOCK.
 */
package neutron.spi.port;

import java.util.List;

import neutron.spi.state.ItemState;

public interface TrackedInventory {
    /** Null while no world is active. */
    Object world();

    Object inventoryIdentity();

    /** Named stacks in every slot plus the carried one; null without player or menu. */
    List<ItemState> ownedStacks();

    boolean skyblock();
}
