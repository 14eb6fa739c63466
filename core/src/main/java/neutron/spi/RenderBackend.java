/*
 * Draws the core's UI: begin hands out a canvas for one frame and end finishes it. textFamily
 * picks the text family for later frames, invalidateResources drops cached resources between
 * frames, and close releases everything.
 */
package neutron.spi;

public interface RenderBackend {
    Canvas begin(Frame frame);

    void end(Canvas canvas);

    void textFamily(String family);

    void invalidateResources();

    void close();
}
