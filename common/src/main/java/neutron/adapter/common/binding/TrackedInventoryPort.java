/*
 * Answers inventory and scoreboard queries for the local player by invoking handles bound once in
 * the constructor against whatever world and player the suppliers currently return. ownedStacks
 * gathers every inventory slot plus the open menu's carried stack, keeping only stacks with a name
 * and stripping formatting from it. skyblock reads the sidebar objective's title through a
 * separately bound Sidebar record, which is null when any of its members cannot be resolved.
 * numericSlot picks between an int and a DisplaySlot signature for that lookup.
 */
package neutron.adapter.common.binding;

import java.lang.invoke.MethodHandle;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.TrackedInventory;
import neutron.spi.state.ItemState;

/**
 * Reads tracked inventory state for the local player through mappings selected at bind time.
 */
public final class TrackedInventoryPort implements TrackedInventory {
    private static final String PLAYER = "net/minecraft/world/entity/player/Player#";
    private static final String STACK = "Lnet/minecraft/world/item/ItemStack;";
    private static final String SCORES = "net/minecraft/world/scores/";
    /** Section-sign formatting codes. */
    private static final Pattern FORMATTING = Pattern.compile("(?i)§[0-9A-FK-OR]");
    private final Supplier<Object> level;
    private final Supplier<Object> player;
    private final Snapshots.Items items;
    private final PlayerInventorySlots slots;
    private final MethodHandle size;
    private final MethodHandle menu;
    private final MethodHandle carried;
    private final Sidebar sidebar;

    public TrackedInventoryPort(
            MemberBindings bindings,
            Supplier<Object> level,
            Supplier<Object> player,
            Snapshots.Items items,
            boolean numericSlot) {
        this.level = level;
        this.player = player;
        this.items = items;
        // Slot access is delegated to PlayerInventorySlots, which uses the same player supplier.
        slots = new PlayerInventorySlots(bindings, player);
        size = bindings.bind(
                "net/minecraft/world/Container#getContainerSize()I", MemberBindings.Kind.VIRTUAL);
        menu = bindings.bind(
                PLAYER + "containerMenu", MemberBindings.Kind.GET);
        carried = bindings.bind("net/minecraft/world/inventory/AbstractContainerMenu"
                + "#getCarried()Lnet/minecraft/world/item/ItemStack;", MemberBindings.Kind.VIRTUAL);
        // Sidebar may be null here; skyblock checks for that rather than this constructor failing.
        sidebar = Sidebar.bind(bindings, numericSlot);
    }

    /** The client's current world or null while no world is active. */
    @Override
    public Object world() {
        return level.get();
    }

    /** The current inventory pointer. */
    @Override
    public Object inventoryIdentity() {
        return slots.current();
    }

    /** Populated slots and the carried stack, or null when no player, inventory or menu exists. */
    @Override
    public List<ItemState> ownedStacks() {
        // The player is read once so the whole scan uses one subject even if the supplier changes
        // meanwhile.
        Object subject = player.get();
        if (subject == null) {
            return null;
        }
        try {
            Object inventory = slots.of(subject);
            Object open = menu.invoke(subject);
            // Both an inventory and an open menu are required; without a menu the carried stack
            // cannot be read, so the result is null rather than partial.
            if (inventory == null || open == null) {
                return null;
            }
            int capacity = (int) size.invoke(inventory);
            // Capacity plus one leaves room for the carried stack appended last; the list is
            // mutable and may hold fewer entries, as empty and unnamed stacks are dropped.
            List<ItemState> stacks = new ArrayList<>(capacity + 1);
            for (int slot = 0; slot < capacity; slot++) {
                collect(stacks, slots.get(inventory, slot));
            }
            collect(stacks, carried.invoke(open));
            return stacks;
        } catch (Throwable thrown) {
            throw MemberBindings.invocationFailure(thrown);
        }
    }

    /** Adds a named stack with formatting stripped from its name; empty and unnamed stacks are skipped. */
    private void collect(List<ItemState> stacks, Object stack) {
        ItemState item = items.read(stack);
        // A stack whose name extractor returned null is dropped; the rebuilt ItemState keeps id,
        // count and damage and only changes the name.
        if (item != null && item.name != null) {
            stacks.add(
                    new ItemState(
                            item.id, plain(item.name), item.count, item.damage, item.maxDamage));
        }
    }

    /**
     * Strips formatting codes, turns newlines and carriage returns into spaces, then trims; e.g.
     * "§6§lSKYBLOCK\n" becomes "SKYBLOCK\n", then "SKYBLOCK ", then "SKYBLOCK".
     */
    private static String plain(String name) {
        return FORMATTING
                .matcher(name)
                .replaceAll("")
                .replace('\n', ' ')
                .replace('\r', ' ')
                .trim();
    }

    /**
     * Reports whether the sidebar objective's display name reads SKYBLOCK. A missing world,
     * scoreboard, objective or title reports false.
     */
    @Override
    public boolean skyblock() {
        Object observedWorld = world();
        if (observedWorld == null || sidebar == null) {
            return false;
        }
        try {
            Object observedBoard = sidebar.board.invoke(observedWorld);
            if (observedBoard == null) {
                return false;
            }
            // With the int signature there is no slot handle and the integer 1 is passed as the
            // slot; otherwise the static SIDEBAR value is read on each call.
            Object selector = sidebar.slot == null ? 1 : sidebar.slot.invoke();
            Object observedObjective = sidebar.objective.invoke(observedBoard, selector);
            if (observedObjective == null) {
                return false;
            }
            Object displayName = sidebar.title.invoke(observedObjective);
            // The title text is cast to String and stripped before a case-insensitive match, so
            // "§eSkyBlock " becomes "SkyBlock" and matches.
            return displayName != null
                    && "SKYBLOCK".equalsIgnoreCase(plain((String) sidebar.text.invoke(displayName)));
        } catch (Throwable thrown) {
            throw MemberBindings.invocationFailure(thrown);
        }
    }

    /** The client scoreboard handles for reading the sidebar objective; null when they cannot be bound. */
    private record Sidebar(
            MethodHandle board,
            MethodHandle slot,
            MethodHandle objective,
            MethodHandle title,
            MethodHandle text) {
        /**
         * All five handles bind together; if any throws UnresolvedSymbolException the whole record
         * is null, so skyblock reports false instead of using a partial set, while other failures
         * from bind propagate.
         */
        static Sidebar bind(MemberBindings bindings, boolean numericSlot) {
            String slotType = numericSlot ? "I" : "Lnet/minecraft/world/scores/DisplaySlot;";
            try {
                return new Sidebar(
                        bindings.bind(
                                "net/minecraft/client/multiplayer/ClientLevel#getScoreboard()"
                                        + "Lnet/minecraft/world/scores/Scoreboard;",
                                MemberBindings.Kind.VIRTUAL),
                        numericSlot
                                ? null
                                : bindings.bind(
                                        SCORES + "DisplaySlot#SIDEBAR",
                                        MemberBindings.Kind.GET_STATIC),
                        bindings.bind(
                                SCORES
                                        + "Scoreboard#getDisplayObjective("
                                        + slotType
                                        + ")"
                                        + "Lnet/minecraft/world/scores/Objective;",
                                MemberBindings.Kind.VIRTUAL),
                        bindings.bind(
                                SCORES + "Objective#getDisplayName()"
                                        + "Lnet/minecraft/network/chat/Component;",
                                MemberBindings.Kind.VIRTUAL),
                        bindings.bind(
                                "net/minecraft/network/chat/Component#getString()"
                                        + "Ljava/lang/String;",
                                MemberBindings.Kind.VIRTUAL));
            } catch (UnresolvedSymbolException ignored) {
                return null;
            }
        }
    }
}
