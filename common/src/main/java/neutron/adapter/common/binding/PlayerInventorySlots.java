/*
 * Reads a player's inventory and single inventory slots through bound handles, returning null
 * instead of calling when the player or the inventory is null.
 */
package neutron.adapter.common.binding;

import java.lang.invoke.MethodHandle;
import java.util.function.Supplier;

final class PlayerInventorySlots {
    private final Supplier<Object> player;
    private final MethodHandle inventory;
    private final MethodHandle slot;

    PlayerInventorySlots(MemberBindings bindings, Supplier<Object> player) {
        this.player = player;
        inventory = bindings.bind(
                "net/minecraft/world/entity/player/Player#getInventory()"
                        + "Lnet/minecraft/world/entity/player/Inventory;",
                MemberBindings.Kind.VIRTUAL);
        slot = bindings.bind(
                "net/minecraft/world/Container#getItem(I)Lnet/minecraft/world/item/ItemStack;",
                MemberBindings.Kind.VIRTUAL);
    }

    /**
     * The player is looked up on each call, so the result follows player changes.
     */
    Object current() {
        return of(player.get());
    }

    Object of(Object owner) {
        try {
            return owner == null ? null : inventory.invoke(owner);
        } catch (Throwable error) {
            throw MemberBindings.invocationFailure(error);
        }
    }

    /**
     * The index goes to getItem unchecked. Any throwable from the call is rethrown through
     * invocationFailure, as in of.
     */
    Object get(Object bag, int index) {
        try {
            return bag == null ? null : slot.invoke(bag, index);
        } catch (Throwable error) {
            throw MemberBindings.invocationFailure(error);
        }
    }
}
