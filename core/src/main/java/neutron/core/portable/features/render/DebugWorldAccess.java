/*
 * Read-only views of the client's current world that the core's debug overlays (chunk borders,
 * spawn-floor and light-level markers) need: the world's vertical bounds, chunks that are already
 * loaded, air and spawn-floor tests on a block, and sky or block light at a position. World and
 * chunk are the game's own objects, passed back unchanged.
 */
package neutron.core.portable.features.render;

/** Observation-only world reads for debug rendering. */
public interface DebugWorldAccess {
    /** The client's current world, or null when none is loaded. */
    Object world();

    /** Lowest block y of the world. */
    int minY(Object world);

    /** Number of block layers of the world, counted from minY. */
    int height(Object world);

    /** The chunk at chunk coordinates, or null when it is not loaded. */
    Object loadedChunk(Object world, int chunkX, int chunkZ);

    boolean air(Object chunk, int x, int y, int z);

    /** True when a mob may spawn standing on the block at x, y, z. */
    boolean spawnFloor(Object chunk, int x, int y, int z);

    /** Sky light when skyLight is set, block light otherwise, from 0 to 15. */
    int light(Object world, int x, int y, int z, boolean skyLight);
}
