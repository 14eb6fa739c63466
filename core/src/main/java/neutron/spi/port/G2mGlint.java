/*
 * Restyles the enchantment glint: speed, scale, visibility and colour. Null restores the game's.
 */
package neutron.spi.port;

public interface G2mGlint {
    void setStyle(Style style);

    interface Style {
        double speed();

        double scale();

        boolean visible();

        /** The colour to draw, given the game's and System.nanoTime. */
        int color(boolean armor, int vanilla, long nanos);
    }
}
