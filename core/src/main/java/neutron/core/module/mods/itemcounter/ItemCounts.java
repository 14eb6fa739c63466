/*
 * Accumulates totals by item id from visited stacks, with separate running totals for blocks and
 * splash healing potions. It also turns registry keys into display names.
 */
package neutron.core.module.mods.itemcounter;

import java.util.HashMap;
import java.util.Map;

// Per-item totals and the block/splash-healing subsets of one inventory pass.
final class ItemCounts {
    private final Map<Integer, Long> byId = new HashMap<>();
    private long blocks, splashHealing;

    void add(int id, int amount, boolean block, boolean splashHealing) {
        // Non-positive ids and amounts are dropped, so they affect neither the per-id map nor the
        // subset totals.
        if (id <= 0 || amount <= 0) return;
        // Repeated ids add up: 16 then 48 of id 1 gives total(1) = 64.
        byId.put(id, total(id) + amount);
        if (block) this.blocks += amount;
        if (splashHealing) this.splashHealing += amount;
    }

    long total(int id) {
        return byId.getOrDefault(id, 0L);
    }

    long blocks() {
        return blocks;
    }

    long splashHealing() {
        return splashHealing;
    }

    static String itemName(int id, String registryKey) {
        if (registryKey == null) return "Item #" + id;
        // Keys in any other namespace are returned unchanged, with no title casing.
        if (!registryKey.startsWith("minecraft:")) return registryKey;
        String body = registryKey.substring("minecraft:".length());
        StringBuilder name = new StringBuilder();
        for (String word : body.split("_")) {
            // Empty pieces from doubled underscores are skipped, so no double spaces appear in the
            // name.
            if (word.isEmpty()) continue;
            if (name.length() > 0) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0)))
                    .append(word.substring(1));
        }
        return name.toString();
    }
}
