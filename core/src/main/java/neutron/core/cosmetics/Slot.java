/*
 * The places on a player a cosmetic can be worn, in the order the wardrobe lists them. Each slot
 * carries the key its item is shared under in an outfit map, the lower-case constant name; the
 * constants match the spi's WardrobePreview.Slot by name.
 */
package neutron.core.cosmetics;

import java.util.Locale;

/** A wardrobe slot with its outfit key. */
public enum Slot {
    CAPE, WINGS, HEAD, FACE, PET, SHIELD;

    /** Key of this slot's item in an outfit map, such as "cape". */
    public final String key = name().toLowerCase(Locale.ROOT);
}
