/*
 * Tints the enchantment foil's hue; a tint takes priority over a FoilColorAccess colour. The Tint
 * gives an RGB per draw, or -1 to leave it.
 */
package neutron.spi.port;

public interface FoilTintAccess {
    /** Null removes the tint. */
    void setFoilTint(Tint tint);

    interface Tint {
        int rgb(boolean armor, long nanos);
    }
}
