/*
 * Outlines entity hit boxes in the world.
 */
package neutron.spi.port;

public interface EntityBoxesAccess {
    /** Outlines the rendered entities in the listener's style; null stops the outlines. */
    void setListener(Listener listener);

    /** Set by the hit boxes module; asked each frame as the boxes are drawn. */
    interface Listener {
        /** Outline colour, 0xRRGGBB. */
        int color();

        float lineWidth();

        /** Whether a line runs from each entity's eyes along where it looks. */
        boolean look();
    }
}
