/*
 * Reads the 36 main inventory slots of the current player and exposes them through two ports. One
 * returns per-slot stacks with item id, count and potion effect ids. The other walks every stack
 * for a visitor with a group id, count, block flag and healing flag. Potion effects are read
 * through one of two binding sets chosen at construction: a static reader that takes the stack
 * itself, or a component route that first fetches the stack's potion contents. bind registers both
 * ports from one shared instance.
 */
package neutron.adapter.common.binding;

import java.lang.invoke.MethodHandle;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.ConsumableInventory;
import neutron.spi.port.G2mInventory;

/** Walk of the player's main inventory for the consumable and G2M inventory ports. */
public final class CounterInventory implements ConsumableInventory {

    private static final int MAIN_SLOTS = 36;

    private final PlayerInventorySlots slots;
    private final Snapshots.Items items;
    private final Snapshots.Effects effects;
    private final MethodHandle readContents;
    private final MethodHandle readEffects;
    private final MethodHandle component;

    /** Binds the consumable and G2M inventory ports, or reports the unresolved symbol. */
    public static void bind(OptionalPorts ports, MemberBindings bindings, Supplier<Object> player,
                            Snapshots.Items items, Snapshots.Effects fx, boolean supported,
                            Consumer<UnresolvedSymbolException> rejected) {
        CounterInventory inventory;
        try {
            // All effect bindings resolve in the constructor, so an unresolved symbol goes to
            // rejected and neither port is registered.
            inventory = new CounterInventory(bindings, player, items, fx, supported);
        } catch (UnresolvedSymbolException unsupported) {
            rejected.accept(unsupported);
            return;
        }
        ports.bind(ConsumableInventory.class, () -> inventory, rejected);
        // The BlockItem type and the getItem handle are resolved inside this supplier, not in the
        // constructor.
        ports.bind(G2mInventory.class, () -> inventory.groups(bindings), rejected);
    }

    private CounterInventory(MemberBindings bindings, Supplier<Object> player, Snapshots.Items items,
                             Snapshots.Effects fx, boolean supported) {
        this.slots = new PlayerInventorySlots(bindings, player);
        this.items = items;
        this.effects = fx;
        // When supported is true, readContents stays null, and effectIds takes that as the sign to
        // pass the stack straight to the static effect reader.
        if (supported) {
            readContents = null;
            component = null;
            readEffects = bindings.bind(
                    "net/minecraft/world/item/alchemy/PotionUtils#getMobEffects(Lnet/minecraft/world/item/ItemStack;)Ljava/util/List;",
                    MemberBindings.Kind.STATIC);
        } else {
            readContents = bindings.bind(
                    "net/minecraft/core/component/DataComponentHolder#get(Lnet/minecraft/core/component/DataComponentType;)Ljava/lang/Object;",
                    MemberBindings.Kind.VIRTUAL);
            component = bindings.bind("net/minecraft/core/component/DataComponents#POTION_CONTENTS",
                    MemberBindings.Kind.GET_STATIC);
            readEffects = bindings.bind(
                    "net/minecraft/world/item/alchemy/PotionContents#getAllEffects()Ljava/lang/Iterable;",
                    MemberBindings.Kind.VIRTUAL);
        }
    }

    private List<String> effectIds(Object stack) {
        try {
            // Null readContents selects the static route, where the stack is its own effect
            // source. On the component route, a stack without potion contents gives null and so an
            // empty list.
            Object contents = readContents == null ? stack : readContents.invoke(stack, component.invoke());
            if (contents == null) return List.of();
            var ids = new ArrayList<String>();
            for (Object instance : (Iterable<?>) readEffects.invoke(contents)) {
                String id = effects.effectId(instance);
                // Effects whose id resolves to null are dropped rather than listed.
                if (id != null) ids.add(id);
            }
            return List.copyOf(ids);
        } catch (Throwable throwable) {
            throw MemberBindings.invocationFailure(throwable);
        }
    }

    private record Entry(String itemId, int count, List<String> effects) implements ConsumableInventory.Stack {}

    @Override public ConsumableInventory.Stack slot(int index) {
        // Indices outside 0 to 35 return null before any slot is read.
        if (index < 0 || index >= MAIN_SLOTS) return null;
        Object stack = slots.get(slots.current(), index);
        int count = items.stackCount(stack);
        // A count of 0 or less marks an empty slot and gives null; a stack of 3 gives an Entry
        // with count 3 and its effect ids.
        return count <= 0 ? null : new Entry(items.itemId(stack), count, effectIds(stack));
    }

    private G2mInventory groups(MemberBindings bindings) {
        Class<?> block = bindings.type("net/minecraft/world/item/BlockItem");
        MethodHandle item = bindings.bind("net/minecraft/world/item/ItemStack#getItem()Lnet/minecraft/world/item/Item;",
                MemberBindings.Kind.VIRTUAL);
        return new G2mInventory() {
            @Override public void visit(Visitor visitor) {
                Object bag = slots.current();
                // With no current inventory the visitor receives nothing.
                if (bag == null) return;
                for (int i = 0; i < MAIN_SLOTS; i++) {
                    Object stack = slots.get(bag, i);
                    int count = items.stackCount(stack);
                    if (count <= 0) continue;
                    String id = items.itemId(stack);
                    // Only a splash potion that carries instant health counts as healing; a
                    // drinkable potion with the same effect does not.
                    boolean healing = "minecraft:splash_potion".equals(id)
                            && effectIds(stack).contains("minecraft:instant_health");
                    visitor.stack(LegacyItemGroups.id(id), count, isBlock(stack), healing);
                }
            }
            private boolean isBlock(Object stack) {
                try { return block.isInstance(item.invoke(stack)); }
                catch (Throwable throwable) { throw MemberBindings.invocationFailure(throwable); }
            }
            @Override public String name(int id) { return LegacyItemGroups.name(id); }
        };
    }
}
