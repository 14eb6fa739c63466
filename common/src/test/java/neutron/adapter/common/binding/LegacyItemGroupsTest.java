/*
 * Reads the shipped legacy item group table: modern item keys map to the 1.8.9 item numbers the
 * Item Counter and Bed Wars modules count by, and each group's name reads as on 1.8.9.
 */
package neutron.adapter.common.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LegacyItemGroupsTest {
    @Test
    void modernKeysReachTheCountedGroups() {
        assertEquals(262, LegacyItemGroups.id("minecraft:arrow"));
        assertEquals(322, LegacyItemGroups.id("minecraft:enchanted_golden_apple"));
        assertEquals(388, LegacyItemGroups.id("minecraft:emerald"));
        assertEquals(35, LegacyItemGroups.id("minecraft:red_wool"));
        assertEquals(0, LegacyItemGroups.id("arrow"));
        assertEquals("minecraft:ender_pearl", LegacyItemGroups.name(368));
    }
}
