/*
 * Which players get cosmetics and which items are drawn. The local player needs the wardrobe on;
 * a remote player needs the remote switch the caller works out. An item id of "none", or none at
 * all, draws nothing, and a remote "custom" cape is dropped, because that id names an image only
 * its owner's machine holds. A shield shows while blocking or when it is worn on the back.
 */
package neutron.core.features.cosmetics;

import java.util.Map;

import neutron.core.cosmetics.Slot;

public final class CosmeticsPolicy {
    private CosmeticsPolicy() {}

    /** Whether the rendered entity is drawn with cosmetics at all. */
    public static boolean eligible(boolean hasLocal, boolean renderedPlayer, boolean isLocal,
            boolean wardrobeEnabled, boolean remoteAllowed) {
        return hasLocal && renderedPlayer && (isLocal ? wardrobeEnabled : remoteAllowed);
    }

    /** True when the outfit names at least one item that would be drawn. */
    public static boolean hasRemoteOutfit(Map<String, String> outfit) {
        if (outfit == null) return false;
        for (Slot slot : Slot.values()) {
            if (item(slot, outfit.get(slot.key), false) != null) return true;
        }
        return false;
    }

    /** The id to draw for the slot, or null for nothing. */
    public static String item(Slot slot, String id, boolean local) {
        if (id == null || "none".equals(id)) return null;
        if (!local && slot == Slot.CAPE && "custom".equals(id)) return null;
        return id;
    }

    public static boolean showShield(boolean blocking, boolean onBack) {
        return blocking || onBack;
    }
}
