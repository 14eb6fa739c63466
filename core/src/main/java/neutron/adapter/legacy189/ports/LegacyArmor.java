/*
 * Supplements the core armor snapshot with each piece's registry id and live stack size, read by
 * reflection from the player's inventory. bind checks the ARMOR feature, resolves the player class
 * and builds the reader. The constructor walks the mapped members as a chain, each lookup using
 * the type found by the one before it. convert then pairs each snapshot entry with the matching
 * inventory stack on every call.
 */
package neutron.adapter.legacy189.ports;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.Supplier;

import neutron.core.game.GameAccess;
import neutron.core.game.GameAccessImpl;
import neutron.core.mapping.Mappings;
import neutron.spi.state.ItemState;

/** Reflective reader that adds registry ids and stack sizes to the core armor snapshot. */
final class LegacyArmor {
    private final Supplier<Object> player;
    private final Field inventory;
    private final Field slots;
    private final Field count;
    private final Field registry;
    private final Method item;
    private final Method registryName;

    /**
     * Returns null rather than throwing, both when the feature is absent and when any mapped
     * member cannot be resolved, so callers must treat null as having no metadata.
     */
    static LegacyArmor bind(GameAccessImpl game) {
        if (!game.supports(GameAccess.Feature.ARMOR)) return null;
        try {
            ClassLoader loader = game.visualMinecraft().getClass().getClassLoader();
            return new LegacyArmor(game.replayBridge()::player,
                    Mappings.GameClass.ENTITY_PLAYER.resolve(game.visualMappings(), loader), game.visualMappings());
        } catch (ReflectiveOperationException unavailable) {
            System.out.println("[Neutron] Legacy armor metadata unavailable: " + unavailable);
            return null;
        }
    }

    LegacyArmor(Supplier<Object> player, Class<?> playerType, Mappings mappings)
            throws ReflectiveOperationException {
        this.player = player;
        inventory = playerType.getField(Mappings.Member.PLAYER_INVENTORY_FIELD.in(mappings));
        slots = inventory.getType().getField(Mappings.Member.ARMOR_INVENTORY.in(mappings));
        // The armor slot field is an array, so its component type is the stack class that the
        // remaining lookups use.
        Class<?> stack = slots.getType().getComponentType();
        count = stack.getField(Mappings.Member.STACK_SIZE.in(mappings));
        item = stack.getMethod(Mappings.Member.GET_ITEM.in(mappings));
        registry = item.getReturnType().getField(Mappings.Member.ITEM_REGISTRY.in(mappings));
        registryName = registry.getType().getMethod(Mappings.Member.REGISTRY_NAME.in(mappings), Object.class);
    }

    ItemState[] convert(neutron.core.game.ItemState[] items) {
        try {
            Object[] stacks = (Object[]) slots.get(inventory.get(player.get()));
            ItemState[] result = new ItemState[items.length];
            // With four snapshot entries, index 0 pairs with stacks[3] and index 3 with stacks[0];
            // the stack array is read once per call.
            for (int i = 0; i < items.length; ++i) {
                neutron.core.game.ItemState state = items[i];
                // A null snapshot entry leaves a null at the same index in the result.
                if (state == null) continue;
                // The inventory's armor slots are in the reverse order of the snapshot.
                Object stack = stacks[items.length - 1 - i];
                // The registry field is read as a static field, and its name lookup takes the item
                // as its only argument; a null name yields a null id.
                Object id = registryName.invoke(registry.get(null), item.invoke(stack));
                result[i] = new ItemState(id == null ? null : id.toString(), state.name, count.getInt(stack),
                        state.damage, state.maxDamage);
            }
            return result;
        } catch (ReflectiveOperationException e) {
            // Any reflective failure during a read is rethrown unchecked, unlike bind, which
            // swallows failures.
            throw new IllegalStateException("Could not read legacy armor metadata", e);
        }
    }
}
