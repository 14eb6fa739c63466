/*
 * One frame the game lends for drawing: its size in framebuffer pixels and in GUI units.
 */
package neutron.spi;

public interface Frame {
    int pixelWidth();

    int pixelHeight();

    int guiWidth();

    int guiHeight();
}
