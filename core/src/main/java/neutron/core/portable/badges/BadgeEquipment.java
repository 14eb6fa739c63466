/*
 * Turns cosmetic selections into the equipment bundle the badge service exchanges: slot key to
 * item id, both plain tokens, sorted and unmodifiable, so two bundles compare equal exactly when
 * they carry the same selections. Local selections and remote answers go through the same rules.
 */
package neutron.core.portable.badges;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

public final class BadgeEquipment {
    /** Slot keys such as "cape"; item ids such as "wings_01" or "neutron:halo". */
    private static final Pattern SLOT = Pattern.compile("[a-z_]{1,32}"), ITEM = Pattern.compile("[A-Za-z0-9_.:-]{1,64}");
    /** The most slots a bundle carries. */
    static final int MAX_SLOTS = 32;

    private BadgeEquipment() {}

    /** Entries whose key or value is not a plain token are left out; null gives an empty bundle. */
    public static Map<String, String> bundledEquipment(Map<String, String> values) {
        return bundle(values);
    }

    /** A remote answer's cosmetics object; anything but an object gives an empty bundle. */
    static Map<String, String> fromWire(Object value) {
        return value instanceof Map ? bundle((Map<?, ?>) value) : Collections.<String, String>emptyMap();
    }

    private static Map<String, String> bundle(Map<?, ?> values) {
        if (values == null || values.isEmpty()) return Collections.emptyMap();
        TreeMap<String, String> bundle = new TreeMap<String, String>();
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            if (bundle.size() == MAX_SLOTS) break;
            if (entry.getKey() instanceof String && entry.getValue() instanceof String
                    && SLOT.matcher((String) entry.getKey()).matches()
                    && ITEM.matcher((String) entry.getValue()).matches())
                bundle.put((String) entry.getKey(), (String) entry.getValue());
        }
        return bundle.isEmpty() ? Collections.<String, String>emptyMap() : Collections.unmodifiableMap(bundle);
    }
}
