/*
 * Colours, biome tints and the clock of the client's loaded world for a minimap. Chunks that are
 * not loaded are never requested.
 */
package neutron.spi.port;

public interface MinimapSurface {
    /** The current level, or null. */
    Object world();

    /** The chunk if it is loaded, else null. */
    Object loadedChunk(int chunkX, int chunkZ);

    /** Fills 16x16 opaque ARGB colours, row-major, 0 where nothing is visible. */
    void sampleChunk(Object chunk, int chunkX, int chunkZ, int[] colors);

    /** Colour of the visible surface at the block column, 0 when unloaded. */
    int surfaceColor(int x, int z);

    /** Grass tint at the block, 0 when unloaded. */
    int biomeColor(int x, int y, int z);

    long dayTime();
}
