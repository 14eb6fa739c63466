/*
 * The items the wardrobe offers, per slot in the order the grid shows them, with their display
 * labels. "custom" is the cape read from the player's own file. legacyEquipment cuts a shared
 * outfit down to what the badge service's older heartbeat carries: only slot keys with an item
 * this catalog lists for that slot, without the appearance keys.
 */
package neutron.core.cosmetics;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/** The wardrobe's item ids and labels. */
public final class Catalog {
    private static final Map<Slot, String[]> IDS = new EnumMap<Slot, String[]>(Slot.class);
    private static final Map<String, String> LABELS = new HashMap<String, String>();

    static {
        add(Slot.CAPE, "custom", "Custom", "ember", "Ember", "tide", "Tide", "aurora", "Aurora",
                "pulse", "Pulse");
        add(Slot.WINGS, "fin", "Fin", "glider", "Glider", "shard", "Shard", "plume", "Plume");
        add(Slot.HEAD, "cap", "Cap", "headband", "Headband", "bandana", "Bandana",
                "chevron", "Chevron Bandana", "nomad", "Nomad Wrap", "drift", "Drift Wrap",
                "flare", "Flare Bandana");
        add(Slot.FACE, "goggles", "Goggles", "mask", "Mask");
        add(Slot.PET, "wisp", "Wisp", "vulpin", "Vulpin", "jelly", "Jelly", "pipit", "Pipit");
        add(Slot.SHIELD, "crest", "Crest", "prism", "Prism", "kite", "Kite", "buckler", "Buckler");
    }

    private Catalog() {}

    /** Alternating ids and labels. */
    private static void add(Slot slot, String... entries) {
        String[] ids = new String[entries.length / 2];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = entries[2 * i];
            LABELS.put(ids[i], entries[2 * i + 1]);
        }
        IDS.put(slot, ids);
    }

    /** The slot's item ids, a copy the caller may keep. */
    public static String[] ids(Slot slot) {
        return IDS.get(slot).clone();
    }

    /** The item's display label, or null for an id the catalog does not list. */
    public static String label(String id) {
        return LABELS.get(id);
    }

    /** Whether the catalog lists id for slot. */
    private static boolean lists(Slot slot, String id) {
        for (String item : IDS.get(slot)) {
            if (item.equals(id)) return true;
        }
        return false;
    }

    /** The slot items of equipment that the catalog lists, sorted by key. */
    public static Map<String, String> legacyEquipment(Map<String, String> equipment) {
        Map<String, String> legacy = new TreeMap<String, String>();
        if (equipment != null) {
            for (Slot slot : Slot.values()) {
                String id = equipment.get(slot.key);
                if (id != null && lists(slot, id)) legacy.put(slot.key, id);
            }
        }
        return Collections.unmodifiableMap(legacy);
    }
}
