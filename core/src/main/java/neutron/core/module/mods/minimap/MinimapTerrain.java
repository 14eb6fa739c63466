/*
 * Keeps shaded per-chunk terrain tiles for a square window of chunks around the player and sends
 * changed tiles to an atlas through Upload. Each update first evicts tiles outside the window. It
 * then walks offsets from the centre outward, drops tiles whose chunk object changed, and samples
 * at most eight missing, dirty or stale chunks through Source. dirty and covers both read the
 * centre and radius left by the latest update.
 */
package neutron.core.module.mods.minimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import neutron.core.portable.minimap.MinimapShading;

/**
 * Keeps 16×16 terrain tiles around the player in one 512×512 atlas,
 * one tile per chunk.
 */
public final class MinimapTerrain {

    static final int TILE_SIZE = 16;
    static final int ATLAS_TILES = 32;
    static final int ATLAS_SIZE = ATLAS_TILES * TILE_SIZE;

    /**
     * Thirteen chunks each way gives a 27-chunk window, narrower than the 32 atlas slots, so after
     * eviction no two chunks in the window share a slot.
     */
    private static final int MAX_RADIUS = ATLAS_TILES / 2 - 3;
    private static final int SAMPLES_PER_TICK = 8;
    private static final int FALLBACK_REFRESH_TICKS = 100;
    /**
     * All 729 offsets of the largest window, nearest first, so update can stop at the first offset
     * beyond the current radius.
     */
    private static final List<Offset> OFFSETS = offsets();

    /** Provides loaded chunks and samples their surface. */
    public interface Source {
        Object loadedChunk(int chunkX, int chunkZ);

        /** Fills colours and surface heights, both row-major at 16×16; a negative height means no surface. */
        void sample(Object chunk, int chunkX, int chunkZ, int[] rgba, int[] heights);
    }

    /** Writes one tile at its atlas pixel origin; null clears the tile. */
    interface Upload {
        void tile(int atlasX, int atlasZ, int[] rgba);
    }

    private final Tile[] tiles = new Tile[ATLAS_TILES * ATLAS_TILES];
    private final int[] heights = new int[TILE_SIZE * TILE_SIZE];
    private int tick;
    private int centerX;
    private int centerZ;
    private int radius;

    void update(Source source, Upload upload, double x, double z, double mapWidth, boolean dirtyEvents) {
        centerX = chunk(x);
        centerZ = chunk(z);
        // Example: a map width of 64 gives ceil(4) + 1 = 5 chunks, while a width of 300 gives 20,
        // which is capped to 13.
        radius = Math.min(MAX_RADIUS, (int) Math.ceil(mapWidth / TILE_SIZE) + 1);
        tick++;

        for (int i = 0; i < tiles.length; i++) {
            Tile tile = tiles[i];
            if (tile != null && (Math.abs(tile.x - centerX) > radius || Math.abs(tile.z - centerZ) > radius)) {
                upload.tile(atlasPixel(tile.x), atlasPixel(tile.z), null);
                tiles[i] = null;
            }
        }

        int sampled = 0;
        for (Offset offset : OFFSETS) {
            if (offset.ring > radius) {
                break;
            }
            int chunkX = centerX + offset.x;
            int chunkZ = centerZ + offset.z;
            int index = slot(chunkX, chunkZ);
            Tile tile = tiles[index];
            Object chunk = source.loadedChunk(chunkX, chunkZ);
            // Compares chunk objects by identity, so an unloaded (null) or reloaded chunk drops
            // the old tile and blanks its atlas area.
            if (tile != null && tile.chunk != chunk) {
                upload.tile(atlasPixel(chunkX), atlasPixel(chunkZ), null);
                tiles[index] = tile = null;
            }
            // The 100-tick periodic refresh applies only when no dirty events are reported.
            boolean stale = !dirtyEvents && tile != null && tick - tile.lastSample >= FALLBACK_REFRESH_TICKS;
            // After eight samples this tick, the loop goes on only to drop tiles whose chunk
            // changed; the rest wait for later ticks, nearest first.
            if (chunk == null || sampled >= SAMPLES_PER_TICK || tile != null && !tile.dirty && !stale) {
                continue;
            }
            int[] rgba = new int[TILE_SIZE * TILE_SIZE];
            source.sample(chunk, chunkX, chunkZ, rgba, heights);
            shadeTile(rgba, heights);
            if (tile == null || !Arrays.equals(tile.pixels, rgba)) {
                upload.tile(atlasPixel(chunkX), atlasPixel(chunkZ), rgba);
            }
            // The fresh tile clears the dirty flag and restarts the stale timer.
            tiles[index] = new Tile(chunkX, chunkZ, chunk, rgba, tick);
            sampled++;
        }
    }

    /** Marks loaded tiles inside the block range for resampling. */
    void dirty(int minX, int minZ, int maxX, int maxZ) {
        // Shifting by 4 floors block coordinates to chunks, so block -1 falls in chunk -1; the
        // range is clamped to the last window.
        int firstX = Math.max(centerX - radius, minX >> 4);
        int lastX = Math.min(centerX + radius, maxX >> 4);
        int firstZ = Math.max(centerZ - radius, minZ >> 4);
        int lastZ = Math.min(centerZ + radius, maxZ >> 4);
        for (int z = firstZ; z <= lastZ; z++) {
            for (int x = firstX; x <= lastX; x++) {
                Tile tile = tiles[slot(x, z)];
                if (tile != null && tile.x == x && tile.z == z) tile.dirty = true;
            }
        }
    }

    /**
     * Forgets every tile without blanking the atlas, so the next update resamples and uploads each
     * loaded chunk in the window within the per-tick limit.
     */
    void clear() {
        Arrays.fill(tiles, null);
    }

    /**
     * True when every chunk spanned by the square of half-width mapWidth around the point lies
     * inside the last window.
     */
    boolean covers(double x, double z, double mapWidth) {
        return chunk(x - mapWidth) >= centerX - radius && chunk(x + mapWidth) <= centerX + radius
                && chunk(z - mapWidth) >= centerZ - radius && chunk(z + mapWidth) <= centerZ + radius;
    }

    static int chunk(double coordinate) {
        // Flooring first keeps negatives right: -0.5 floors to -1, which shifts to chunk -1, where
        // a plain cast would give chunk 0.
        return (int) Math.floor(coordinate) >> 4;
    }

    static int atlasPixel(int chunk) {
        // Wraps the chunk into the 32 slots: chunk -1 masks to 31, which is pixel 496.
        return (chunk & (ATLAS_TILES - 1)) * TILE_SIZE;
    }

    private static int slot(int x, int z) {
        return (z & (ATLAS_TILES - 1)) * ATLAS_TILES + (x & (ATLAS_TILES - 1));
    }

    /** Shades by the west and north heights within the tile; missing ones fall back to the pixel's own height. */
    private static void shadeTile(int[] rgba, int[] heights) {
        for (int z = 0; z < TILE_SIZE; z++) {
            for (int x = 0; x < TILE_SIZE; x++) {
                int i = z * TILE_SIZE + x;
                int height = heights[i];
                if (height < 0) {
                    rgba[i] = 0;
                    continue;
                }
                // Neighbours outside the tile count as flat, so tile edges get no slope from
                // adjacent chunks.
                int west = x == 0 || heights[i - 1] < 0 ? height : heights[i - 1];
                int north = z == 0 || heights[i - TILE_SIZE] < 0 ? height : heights[i - TILE_SIZE];
                rgba[i] = shade(rgba[i], height, west, north);
            }
        }
    }

    static int shade(int argb, int height, int west, int north) {
        return MinimapShading.shade(argb, height, west, north);
    }

    private static List<Offset> offsets() {
        List<Offset> out = new ArrayList<>();
        for (int z = -MAX_RADIUS; z <= MAX_RADIUS; z++) {
            for (int x = -MAX_RADIUS; x <= MAX_RADIUS; x++) {
                out.add(new Offset(x, z));
            }
        }
        // Sorts by square ring and then by squared distance, so a smaller radius is always a
        // prefix of the list.
        out.sort(Comparator.<Offset>comparingInt(offset -> offset.ring)
                .thenComparingInt(offset -> offset.x * offset.x + offset.z * offset.z));
        return out;
    }

    private static final class Offset {
        final int x, z, ring;
        Offset(int x, int z) {
            this.x = x;
            this.z = z;
            ring = Math.max(Math.abs(x), Math.abs(z));
        }
    }

    private static final class Tile {
        final int x, z, lastSample;
        final Object chunk;
        final int[] pixels;
        boolean dirty;

        Tile(int x, int z, Object chunk, int[] pixels, int lastSample) {
            this.x = x;
            this.z = z;
            this.chunk = chunk;
            this.pixels = pixels;
            this.lastSample = lastSample;
        }
    }
}
