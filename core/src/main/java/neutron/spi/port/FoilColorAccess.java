/*
 * Colours the enchantment foil: the Color gives an RGB per draw, or -1 to leave it.
 */
package neutron.spi.port;

public interface FoilColorAccess {
    /** Null removes the colour. */
    void setFoilColor(Color color);

    interface Color {
        int rgb(boolean armor, long nanos);
    }
}
