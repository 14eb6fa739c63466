/*
 * Reads the player's inventory reflectively through mapped member names and totals its stacks, and
 * tells whether the current world's sidebar title reads SKYBLOCK. The constructor resolves every
 * field and method once, and any missing member makes it throw, except the sidebar lookup, which
 * falls back to null so the location check just answers false. snapshot hands the stack walking to
 * ItemCounterInventory and merges each visited stack into an insertion-ordered map keyed by item
 * and formatting-stripped name. On the modern releases the adapter's tracked-inventory port answers
 * the same questions.
 */
package neutron.core.module.mods.itemtracker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import neutron.core.features.itemtracker.InventoryChanges;
import neutron.core.mapping.Mappings;
import neutron.core.mapping.Mappings.GameClass;
import neutron.core.mapping.Mappings.Member;
import neutron.core.module.mods.itemcounter.ItemCounterInventory;
import neutron.spi.port.TrackedInventory;
import neutron.spi.state.ItemState;

/** Version-specific inventory snapshot plus SkyBlock location check. */
public final class ItemTrackerInventory {
    /**
     * Matches a section sign followed by one colour or style code (digits, a-f, k-o or r),
     * ignoring case.
     */
    private static final Pattern FORMATTING = Pattern.compile("(?i)§[0-9A-FK-OR]");

    private final Object minecraft;
    private final ItemCounterInventory counter;
    private final Field world;
    private final Field armorInventory;
    private final Method cursorStack, displayName;
    /**
     * Null when the sidebar members could not be bound.
     */
    private final Sidebar sidebar;
    /** The adapter's port on the modern releases; the reflective members are then null. */
    private final TrackedInventory port;

    public ItemTrackerInventory(Object minecraft, Class<?> minecraftClass, Mappings mappings,
            ItemCounterInventory counter) throws ReflectiveOperationException {
        this.minecraft = minecraft;
        this.counter = counter;
        port = null;

        ClassLoader loader = minecraftClass.getClassLoader();
        Class<?> inventory = GameClass.PLAYER_INVENTORY.resolve(mappings, loader);
        // getField and getMethod only find public members, so a mapped name that is not public
        // fails here with an exception.
        world = minecraftClass.getField(Member.WORLD.in(mappings));
        armorInventory = inventory.getField(Member.ARMOR_INVENTORY.in(mappings));
        cursorStack = inventory.getMethod(Member.INVENTORY_CURSOR_STACK.in(mappings));
        displayName = GameClass.ITEMSTACK.resolve(mappings, loader)
                .getMethod(Member.ITEM_DISPLAY_NAME.in(mappings));
        // bind never throws: on any lookup failure it logs and returns null, and the rest of the
        // tracker still works.
        sidebar = Sidebar.bind(mappings, loader);
    }

    /** Answers from the adapter's tracked-inventory port. */
    public ItemTrackerInventory(TrackedInventory port) {
        this.port = port;
        minecraft = null;
        counter = null;
        world = armorInventory = null;
        cursorStack = displayName = null;
        sidebar = null;
    }

    Object world() throws IllegalAccessException {
        return port != null ? port.world() : world.get(minecraft);
    }

    Object playerInventory() throws IllegalAccessException {
        return port != null ? port.inventoryIdentity() : counter.playerInventory();
    }

    boolean isSkyblock(Object world) throws ReflectiveOperationException {
        if (port != null) return port.skyblock();
        return sidebar != null && sidebar.isSkyblock(world);
    }

    /** Totals main, armour and cursor stacks by item and plain name; null if the main inventory can't be read. */
    Map<InventoryChanges.Item, Long> snapshot(Object inventory) throws ReflectiveOperationException {
        final Map<InventoryChanges.Item, Long> totals = new LinkedHashMap<InventoryChanges.Item, Long>();
        if (port != null) {
            // The port's stacks are already named without formatting; they are keyed by item id.
            List<ItemState> owned = port.ownedStacks();
            if (owned == null) return null;
            for (ItemState stack : owned) totals.merge(new InventoryChanges.Item(stack.id, stack.name), (long) stack.count, Long::sum);
            return totals;
        }
        // Stacks of the same item with different plain names stay separate keys; equal keys add
        // up, so 64 and 32 of one item and name give 96.
        ItemCounterInventory.StackVisitor collect = (stack, item, size) ->
                totals.merge(new InventoryChanges.Item(item, plainName((String) displayName.invoke(stack))),
                        (long) size, Long::sum);
        // Returns before armour and cursor are read, so a caller never gets a partial total.
        if (!counter.visitMainInventory(inventory, collect)) return null;
        for (Object stack : (Object[]) armorInventory.get(inventory)) counter.visitStack(stack, collect);
        // The stack held on the cursor is counted too, so moving an item with the mouse does not
        // change the totals.
        counter.visitStack(cursorStack.invoke(inventory), collect);
        return totals;
    }

    private static String plainName(String name) {
        // Removes codes, turns line breaks into spaces and trims, so "§aApple\n" becomes "Apple".
        return FORMATTING.matcher(name).replaceAll("").replace('\n', ' ').replace('\r', ' ').trim();
    }

    /** Reflective check of the sidebar objective's title. */
    private static final class Sidebar {
        /**
         * Display slot index passed to the scoreboard's objective lookup.
         */
        private static final int SIDEBAR_SLOT = 1;
        private final Method worldScoreboard, displaySlotObjective, objectiveDisplayName;

        private Sidebar(Mappings mappings, ClassLoader loader) throws ReflectiveOperationException {
            worldScoreboard = GameClass.WORLD.resolve(mappings, loader)
                    .getMethod(Member.WORLD_SCOREBOARD.in(mappings));
            displaySlotObjective = GameClass.SCOREBOARD.resolve(mappings, loader)
                    .getMethod(Member.DISPLAY_SLOT_OBJECTIVE.in(mappings), int.class);
            objectiveDisplayName = GameClass.SCORE_OBJECTIVE.resolve(mappings, loader)
                    .getMethod(Member.OBJECTIVE_DISPLAY_NAME.in(mappings));
        }

        static Sidebar bind(Mappings mappings, ClassLoader loader) {
            try {
                return new Sidebar(mappings, loader);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
                System.out.println("[Neutron] Item Tracker SkyBlock sidebar unavailable: " + unavailable);
                return null;
            }
        }

        /**
         * A null scoreboard or an empty slot answers false; the title is compared after stripping
         * codes and ignoring case, so "§e§lSkyBlock" matches.
         */
        boolean isSkyblock(Object world) throws ReflectiveOperationException {
            Object scoreboard = worldScoreboard.invoke(world);
            Object objective = scoreboard == null ? null
                    : displaySlotObjective.invoke(scoreboard, SIDEBAR_SLOT);
            return objective != null && "SKYBLOCK".equalsIgnoreCase(
                    plainName((String) objectiveDisplayName.invoke(objective)));
        }
    }
}
