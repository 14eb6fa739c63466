/*
 * The 36 main inventory slots of the local player, each as item id, count and potion effect ids.
 */
package neutron.spi.port;

import java.util.List;

public interface ConsumableInventory {
    /** The stack in slot 0..35, or null when the slot is empty or out of range. */
    Stack slot(int index);

    interface Stack {
        String itemId();

        int count();

        List<String> effects();
    }
}
