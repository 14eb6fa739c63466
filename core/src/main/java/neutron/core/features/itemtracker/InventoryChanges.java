/*
 * Inventory totals for the Item Tracker are keyed by Item: the game's item object together with
 * the stack's display name stripped of formatting, so renamed stacks of one item count apart.
 */
package neutron.core.features.itemtracker;

import java.util.Objects;

public final class InventoryChanges {
    private InventoryChanges() {}

    /** Map key of an item and its plain name; equal when both match. */
    public static final class Item {
        public final Object item;
        public final String name;

        public Item(Object item, String name) {
            this.item = item;
            this.name = name;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Item)) return false;
            Item that = (Item) other;
            return Objects.equals(item, that.item) && Objects.equals(name, that.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(item, name);
        }
    }
}
