/*
 * One frame the game lends for drawing: its size in framebuffer pixels and in GUI units, and the
 * partial tick it is drawn at.
 */
package neutron.spi;

public interface Frame {
    int pixelWidth();

    int pixelHeight();

    int guiWidth();

    int guiHeight();

    /** The partial tick the game draws this frame at; 1 where the frame does not carry it. */
    default float partialTicks() {
        return 1f;
    }
}
