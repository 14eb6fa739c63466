/*
 * One captured export frame: width by height RGBA pixels, four bytes each, rows from the bottom of
 * the image up as OpenGL reads them. The buffer may be a view of memory the source reuses for its
 * next capture.
 */
package neutron.core.replay.export;

import java.nio.ByteBuffer;

public final class Frame {
    public final int width;
    public final int height;
    public final ByteBuffer pixels;

    public Frame(int width, int height, ByteBuffer pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }
}
