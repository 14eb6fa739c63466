/*
 * A minimap surface that also reports the height of each sampled column.
 */
package neutron.spi.port;

public interface MinimapTerrainSurface extends MinimapSurface {
    /** Like sampleChunk; heights get the y of each colour, Integer.MIN_VALUE where nothing is visible. */
    void sampleTerrain(Object chunk, int chunkX, int chunkZ, int[] colors, int[] heights);
}
