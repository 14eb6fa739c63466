/*
 * Renders replay frames at a fixed size for video export: open forces the window and its render
 * target to the size until the projection is closed.
 */
package neutron.spi.port;

public interface ReplayFrameCapture {
    Projection open(int width, int height) throws Exception;

    interface Projection extends AutoCloseable {
        /** When the game last rendered a frame, in System.nanoTime terms. */
        long lastRenderNanos() throws Exception;

        /** Whether every visible terrain section has been built. */
        boolean terrainReady() throws Exception;

        /** Restores the prior size, or keeps one the user chose meanwhile. */
        @Override
        void close();
    }
}
