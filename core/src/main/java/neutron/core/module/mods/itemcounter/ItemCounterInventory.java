/*
 * Resolves the inventory, item, stack, NBT and potion members through Mappings, then walks the
 * player's main inventory array through reflection. scan feeds each non-empty stack to a visitor,
 * and the counting methods build on it. count fills an ItemCounts, while countMatching sums the
 * amounts of stacks accepted by a filter. hasPotionEffect reads effects from the stack's custom
 * NBT list when present, otherwise from its metadata. On the modern releases the same counts come
 * from the adapter's inventory ports.
 */
package neutron.core.module.mods.itemcounter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Supplier;

import neutron.core.mapping.Mappings;
import neutron.core.mapping.Mappings.GameClass;
import neutron.core.mapping.Mappings.Member;
import neutron.spi.port.ConsumableInventory;
import neutron.spi.port.G2mInventory;

// Reflective bridge to the player inventory and item registry.
public final class ItemCounterInventory {
    /**
     * Receives the stack, its item and its positive size, so visitors never see empty slots.
     */
    @FunctionalInterface
    public interface StackVisitor {
        void visit(Object stack, Object item, int amount)
                throws ReflectiveOperationException;
    }

    // Potion id of instant health and the NBT tag type of a list.
    private static final int INSTANT_HEALTH = 6;
    private static final int NBT_LIST = 9;

    private final Object minecraft;
    private final Field player, inventory, mainInventory,
            stackSize, itemRegistry;
    private final Class<?> itemBlock, itemPotion;
    private final Method getItem, itemId, itemById, registryName,
            metadata, stackTag, hasTypedKey, isSplash,
            stackEffects, metadataEffects, potionId;
    /**
     * The adapter's inventory ports on the modern releases, with the inventory they walk; the
     * reflective members are then null.
     */
    private final G2mInventory groups;
    private final ConsumableInventory slots;
    private final Supplier<Object> current;

    public ItemCounterInventory(Object minecraft,
                                Class<?> minecraftClass,
                                Mappings mappings)
            throws ReflectiveOperationException {
        this.minecraft = minecraft;
        groups = null;
        slots = null;
        current = null;
        ClassLoader loader = minecraftClass.getClassLoader();
        Class<?> item = GameClass.ITEM.resolve(mappings, loader);
        Class<?> stack = GameClass.ITEMSTACK.resolve(mappings, loader);
        this.itemBlock = GameClass.ITEM_BLOCK.resolve(mappings, loader);
        this.itemPotion = GameClass.ITEM_POTION.resolve(mappings, loader);

        // These lookups use getField, so each mapped field must be public on the resolved class or
        // one of its supertypes.
        player = minecraftClass.getField(Member.PLAYER.in(mappings));
        inventory = GameClass.ENTITY_PLAYER.resolve(mappings, loader)
                .getField(Member.PLAYER_INVENTORY_FIELD.in(mappings));
        mainInventory = GameClass.PLAYER_INVENTORY.resolve(mappings, loader)
                .getField(Member.MAIN_INVENTORY.in(mappings));
        stackSize = stack.getField(Member.STACK_SIZE.in(mappings));
        itemRegistry = item.getField(Member.ITEM_REGISTRY.in(mappings));

        getItem = stack.getMethod(Member.GET_ITEM.in(mappings));
        itemId = item.getMethod(Member.ITEM_ID.in(mappings), item);
        itemById = item.getMethod(Member.ITEM_BY_ID.in(mappings),
                int.class);
        // Resolved on the declared type of the registry field, taking Object, so it works with
        // whatever registry class that field holds.
        registryName = itemRegistry.getType().getMethod(
                Member.REGISTRY_NAME.in(mappings), Object.class);
        metadata = stack.getMethod(Member.STACK_METADATA.in(mappings));
        stackTag = stack.getMethod(Member.STACK_TAG.in(mappings));
        hasTypedKey = GameClass.NBT_COMPOUND.resolve(mappings, loader)
                .getMethod(Member.NBT_HAS_TYPED_KEY.in(mappings),
                        String.class, int.class);
        isSplash = itemPotion.getMethod(Member.IS_SPLASH_POTION.in(mappings),
                int.class);
        stackEffects = itemPotion.getMethod(Member.STACK_POTION_EFFECTS.in(mappings),
                stack);
        metadataEffects = GameClass.POTION_HELPER.resolve(mappings, loader)
                .getMethod(Member.METADATA_POTION_EFFECTS.in(mappings),
                        int.class, boolean.class);
        potionId = GameClass.POTION_EFFECT.resolve(mappings, loader)
                .getMethod(Member.POTION_ID.in(mappings));
    }

    /**
     * Counts through the adapter's ports: groups by legacy item id, slots for potion effects, and
     * current the player's inventory, null without one.
     */
    public ItemCounterInventory(G2mInventory groups, ConsumableInventory slots, Supplier<Object> current) {
        this.groups = groups;
        this.slots = slots;
        this.current = current;
        minecraft = null;
        player = inventory = mainInventory = stackSize = itemRegistry = null;
        itemBlock = itemPotion = null;
        getItem = itemId = itemById = registryName = metadata = stackTag = hasTypedKey = isSplash = null;
        stackEffects = metadataEffects = potionId = null;
    }

    /**
     * Potion checks only run when healingPotions is true, so a plain count skips the per-stack NBT
     * and metadata lookups.
     */
    ItemCounts count(boolean healingPotions)
            throws ReflectiveOperationException {
        ItemCounts counts = new ItemCounts();
        if (groups != null) {
            if (playerInventory() == null) return null;
            groups.visit((id, amount, block, healing) -> counts.add(id, amount, block, healingPotions && healing));
            return counts;
        }
        boolean present = scan((stack, item, amount) -> {
            int id = (int) itemId.invoke(null, item);
            counts.add(id, amount, itemBlock.isInstance(item),
                    healingPotions && hasPotionEffect(
                            item, stack, INSTANT_HEALTH, true));
        });
        // Null when there is no player inventory to count.
        return present ? counts : null;
    }

    public long countItem(int id) throws ReflectiveOperationException {
        if (groups != null) {
            if (playerInventory() == null) return 0;
            long[] total = {0};
            groups.visit((group, amount, block, healing) -> {
                if (group == id) total[0] += amount;
            });
            return total[0];
        }
        // Matches on the numeric item id, so all stacks of that item are added together regardless
        // of metadata.
        return countMatching((stack, item) ->
                ((int) itemId.invoke(null, item)) == id);
    }

    public long countSplashHealing() throws ReflectiveOperationException {
        if (slots != null) return countSlots(INSTANT_HEALTH, true);
        return countMatching((stack, item) ->
                hasPotionEffect(item, stack, INSTANT_HEALTH, true));
    }

    /**
     * Unlike countSplashHealing, both drinkable and splash potions count here, for any effect id.
     */
    public long countPotions(int effect) throws ReflectiveOperationException {
        if (slots != null) return countSlots(effect, false);
        return countMatching((stack, item) ->
                hasPotionEffect(item, stack, effect, false));
    }

    private long countMatching(StackFilter accepted)
            throws ReflectiveOperationException {
        // A one-element array lets the lambda add to the total, since locals captured by a lambda
        // cannot be reassigned.
        long[] total = {0};
        scan((stack, item, amount) -> {
            if (accepted.matches(stack, item)) total[0] += amount;
        });
        return total[0];
    }

    private boolean scan(StackVisitor visitor)
            throws ReflectiveOperationException {
        return visitMainInventory(playerInventory(), visitor);
    }

    public Object playerInventory() throws IllegalAccessException {
        if (current != null) return current.get();
        // Null until a player exists, in which case no inventory is returned and scanning reports
        // false.
        Object player = this.player.get(minecraft);
        return player == null ? null : inventory.get(player);
    }

    // Visits each non-empty stack of the main inventory; false when it is
    // unavailable.
    public boolean visitMainInventory(Object playerInventory,
                                      StackVisitor visitor)
            throws ReflectiveOperationException {
        if (playerInventory == null) return false;
        // Null slots inside the array are skipped by visitStack.
        Object[] main = (Object[]) mainInventory.get(playerInventory);
        if (main == null) return false;
        for (Object held : main) visitStack(held, visitor);
        return true;
    }

    public void visitStack(Object held, StackVisitor visitor)
            throws ReflectiveOperationException {
        if (held == null) return;
        // Stacks with a size of zero or less are treated as empty slots and never reach the
        // visitor.
        int size = stackSize.getInt(held);
        if (size <= 0) return;
        Object item = getItem.invoke(held);
        if (item == null) return;
        visitor.visit(held, item, size);
    }

    // Display name for an item id: "minecraft:iron_pickaxe" -> "Iron Pickaxe".
    String name(int id) throws ReflectiveOperationException {
        if (groups != null) return ItemCounts.itemName(id, groups.name(id));
        // An unknown id or an item without a registry key falls back to "Item #" plus the id.
        Object item = itemById.invoke(null, id);
        Object key = item == null ? null
                : registryName.invoke(itemRegistry.get(null), item);
        return ItemCounts.itemName(id, key == null ? null : key.toString());
    }

    private boolean hasPotionEffect(Object item, Object stack,
                                    int effect, boolean splashOnly)
            throws ReflectiveOperationException {
        // Non-potion items are rejected first, before any reflective call on the stack.
        if (!itemPotion.isInstance(item)) return false;
        int value = (int) metadata.invoke(stack);
        // The splash test works on the stack's metadata value, so it runs before any NBT is read.
        if (splashOnly && !(boolean) isSplash.invoke(null, value))
            return false;
        Object tag = stackTag.invoke(stack);
        // Custom effects count only when the tag holds a list under that key, typed as NBT_LIST;
        // otherwise the effects are derived from the metadata value.
        boolean custom = tag != null
                && (boolean) hasTypedKey.invoke(tag, "CustomPotionEffects", NBT_LIST);
        List<?> effectsList = (List<?>) (custom
                ? stackEffects.invoke(item, stack)
                : metadataEffects.invoke(null, value, false));
        if (effectsList == null) return false;
        for (Object eff : effectsList) {
            // Returns on the first effect whose id matches, so an effect listed twice is counted
            // once per stack.
            if ((int) potionId.invoke(eff) == effect) return true;
        }
        return false;
    }

    /** Potions in the 36 main slots carrying the effect; instant health is the one effect the ports name. */
    private long countSlots(int effect, boolean splashOnly) {
        if (effect != INSTANT_HEALTH) return 0;
        long total = 0;
        for (int i = 0; i < 36; i++) {
            ConsumableInventory.Stack stack = slots.slot(i);
            if (stack == null || !stack.effects().contains("minecraft:instant_health")) continue;
            if ("minecraft:splash_potion".equals(stack.itemId())
                    || !splashOnly && "minecraft:potion".equals(stack.itemId())) total += stack.count();
        }
        return total;
    }

    @FunctionalInterface
    private interface StackFilter {
        boolean matches(Object stack, Object item)
                throws ReflectiveOperationException;
    }
}
