/*
 * Reads colors, surface heights, biome grass tints and the world clock from the client's
 * already-loaded chunks for a minimap, never requesting chunks that are not present. Each sampling
 * call takes one chunk and first checks that its world-surface heightmap is primed. For each of
 * the chunk's 256 columns it then starts at the heightmap height and walks down until it finds a
 * block with a map color, tinting grass by biome and shading the result. Handles are bound once in
 * the constructor, and every reflective failure goes through failed, so callers see only unchecked
 * exceptions.
 */
package neutron.adapter.common.world;

import java.lang.invoke.MethodHandle;
import java.util.Arrays;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.Host;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.MinimapTerrainSurface;

/**
 * Loaded-chunk terrain read behind Minimap.
 */
public final class ModernMinimapSurface implements MinimapTerrainSurface {
    /**
     * Number of blocks below the heightmap height that a column is searched for a colored block;
     * it also caps how much water below is counted for darkening.
     */
    private static final int MAX_COLUMN_READS = 8;

    private final MethodHandle biome;
    private final MethodHandle value;
    private final MethodHandle grassColor;

    private final Object minecraft;
    private final MethodHandle surfaceType;
    private final MethodHandle none;
    private final MethodHandle grass;
    private final MethodHandle water;
    private final MethodHandle level;
    private final MethodHandle source;
    private final MethodHandle chunkNow;
    private final MethodHandle primed;
    private final MethodHandle height;
    private final MethodHandle blockPos;
    private final MethodHandle state;
    private final MethodHandle mapColor;
    private final MethodHandle rgb;
    private final MethodHandle time;

    /**
     * Logs and returns null when any member is missing, so the minimap treats the surface as
     * unavailable.
     */
    public static ModernMinimapSurface bind(Host host, MemberBindings bindings, Object minecraft) {
        try {
            return new ModernMinimapSurface(host.releaseId(), bindings, minecraft);
        } catch (UnresolvedSymbolException missing) {
            host.log("Minimap surface unavailable", missing);
            return null;
        }
    }

    ModernMinimapSurface(String release, MemberBindings bindings, Object minecraft) {
        this.minecraft = minecraft;
        level = bindings.bind("net/minecraft/client/Minecraft#level", MemberBindings.Kind.GET);
        source = bindings.bind("net/minecraft/client/multiplayer/ClientLevel#getChunkSource()"
                + "Lnet/minecraft/client/multiplayer/ClientChunkCache;", MemberBindings.Kind.VIRTUAL);
        chunkNow = bindings.bind("net/minecraft/world/level/chunk/ChunkSource#getChunkNow(II)"
                + "Lnet/minecraft/world/level/chunk/LevelChunk;", MemberBindings.Kind.VIRTUAL);
        surfaceType = bindings.bind(
                "net/minecraft/world/level/levelgen/Heightmap$Types#WORLD_SURFACE", MemberBindings.Kind.GET_STATIC);
        primed = bindings.bind("net/minecraft/world/level/chunk/ChunkAccess#hasPrimedHeightmap("
                + "Lnet/minecraft/world/level/levelgen/Heightmap$Types;)Z", MemberBindings.Kind.VIRTUAL);
        height = bindings.bind("net/minecraft/world/level/chunk/ChunkAccess#getHeight("
                + "Lnet/minecraft/world/level/levelgen/Heightmap$Types;II)I", MemberBindings.Kind.VIRTUAL);
        blockPos = bindings.bind("net/minecraft/core/BlockPos#<init>(III)V", MemberBindings.Kind.CONSTRUCTOR);
        state = bindings.bind("net/minecraft/world/level/chunk/LevelChunk#getBlockState("
                + "Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;",
                MemberBindings.Kind.VIRTUAL);
        mapColor = bindings.bind("net/minecraft/world/level/block/state/BlockBehaviour$BlockStateBase#getMapColor("
                + "Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;)"
                + "Lnet/minecraft/world/level/material/MapColor;", MemberBindings.Kind.VIRTUAL);
        none = bindings.bind("net/minecraft/world/level/material/MapColor#NONE", MemberBindings.Kind.GET_STATIC);
        grass = bindings.bind("net/minecraft/world/level/material/MapColor#GRASS", MemberBindings.Kind.GET_STATIC);
        water = bindings.bind("net/minecraft/world/level/material/MapColor#WATER", MemberBindings.Kind.GET_STATIC);
        rgb = bindings.bind("net/minecraft/world/level/material/MapColor#col", MemberBindings.Kind.GET);
        biome = bindings.bind("net/minecraft/world/level/chunk/ChunkAccess#getNoiseBiome(III)"
                + "Lnet/minecraft/core/Holder;", MemberBindings.Kind.VIRTUAL);
        value = bindings.bind("net/minecraft/core/Holder#value()Ljava/lang/Object;", MemberBindings.Kind.VIRTUAL);
        grassColor = bindings.bind("net/minecraft/world/level/biome/Biome#getGrassColor(DD)I",
                MemberBindings.Kind.VIRTUAL);
        // Release ids starting with "26." read the clock through getDefaultClockTime, all others
        // through getDayTime; both are bound as returning long.
        String clock = release.startsWith("26.") ? "getDefaultClockTime" : "getDayTime";
        time = bindings.bind("net/minecraft/world/level/Level#" + clock + "()J",
                MemberBindings.Kind.VIRTUAL);
    }

    @Override public Object world() {
        try { return level.invoke(minecraft); } catch (Throwable failure) { throw failed(failure); }
    }

    /**
     * Returns null when no world is loaded or when the chunk is not currently loaded.
     */
    @Override public Object loadedChunk(int chunkX, int chunkZ) {
        Object world = world();
        try {
            return world == null ? null : chunkNow.invoke(source.invoke(world), chunkX, chunkZ);
        } catch (Throwable failure) {
            throw failed(failure);
        }
    }

    /**
     * Fills colors row by row at index z * 16 + x, so the array needs at least 256 entries. World
     * coordinates come from the chunk origin: chunkX -2 and x 3 give block x -29. An unprimed
     * heightmap yields all zeros, the same value sample returns for a column with nothing visible.
     */
    @Override public void sampleChunk(Object chunk, int chunkX, int chunkZ, int[] colors) {
        try {
            Object type = surfaceType.invoke();
            if (!(boolean) primed.invoke(chunk, type)) {
                Arrays.fill(colors, 0);
                return;
            }
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    colors[z * 16 + x] = sample(chunk, type, chunkX * 16 + x, chunkZ * 16 + z);
                }
            }
        } catch (Throwable failure) {
            throw failed(failure);
        }
    }

    /**
     * Works like sampleChunk but also records, per column, the y of the block that supplied the
     * color. Heights start as Integer.MIN_VALUE and keep that value for columns with nothing
     * visible and for unprimed chunks.
     */
    @Override public void sampleTerrain(Object chunk, int chunkX, int chunkZ, int[] colors, int[] heights) {
        try {
            Object type = surfaceType.invoke();
            Arrays.fill(heights, Integer.MIN_VALUE);
            if (!(boolean) primed.invoke(chunk, type)) {
                Arrays.fill(colors, 0);
                return;
            }
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    int i = z * 16 + x;
                    colors[i] = sample(chunk, type, chunkX * 16 + x, chunkZ * 16 + z, heights, i);
                }
            }
        } catch (Throwable failure) {
            throw failed(failure);
        }
    }

    @Override public int surfaceColor(int x, int z) {
        // The arithmetic shift floors negative values, so block x -1 maps to chunk -1, not 0.
        Object chunk = loadedChunk(x >> 4, z >> 4);
        if (chunk == null) return 0;
        try {
            Object type = surfaceType.invoke();
            return (boolean) primed.invoke(chunk, type) ? sample(chunk, type, x, z) : 0;
        } catch (Throwable failure) {
            throw failed(failure);
        }
    }

    private int sample(Object chunk, Object type, int x, int z) throws Throwable {
        return sample(chunk, type, x, z, null, 0);
    }

    /**
     * Heights are read with in-chunk coordinates, e.g. block -29 becomes 3, and blocks whose map
     * color is NONE are skipped. Water is darkened by 9/256 for each further water block below it
     * within the search range. For example, two more water blocks give light 238, turning a
     * channel of 200 into 185. The result is opaque ARGB, or 0 when nothing in the eight blocks
     * has a color.
     */
    private int sample(Object chunk, Object type, int x, int z, int[] heights, int index) throws Throwable {
        int y = (int) height.invoke(chunk, type, x & 15, z & 15);
        Object clear = none.invoke();
        for (int depth = 0; depth < MAX_COLUMN_READS; depth++) {
            int visibleY = y - depth;
            Object color = columnColor(chunk, x, visibleY, z);
            if (color == clear) continue;
            if (heights != null) heights[index] = visibleY;
            int tint = color == grass.invoke()
                    ? grassTint(chunk, x, visibleY, z) : (int) rgb.invoke(color);
            int light = 256; // Fixed-point light, 256 leaves the color unchanged.
            if (color == water.invoke()) {
                for (int below = depth + 1; below < MAX_COLUMN_READS
                        && columnColor(chunk, x, y - below, z) == color; below++) light -= 9;
            } else if (heights == null && (z & 15) != 0 && depth < MAX_COLUMN_READS - 1) {
                int north = (int) height.invoke(chunk, type, x & 15, (z & 15) - 1);
                if (north != visibleY && columnColor(chunk, x, north, z - 1) != clear) {
                    light += 12 * Math.max(-4, Math.min(4, visibleY - north)); // 3/64 per block of height difference, up to 4.
                }
            }
            return 0xFF000000 | channel(tint >> 16, light) << 16
                    | channel(tint >> 8, light) << 8 | channel(tint, light);
        }
        return 0;
    }

    /**
     * The map color comes from the block state at the position, with the chunk passed as the block
     * getter.
     */
    private Object columnColor(Object chunk, int x, int y, int z) throws Throwable {
        Object pos = blockPos.invoke(x, y, z);
        return mapColor.invoke(state.invoke(chunk, pos), chunk, pos);
    }

    private int grassTint(Object chunk, int x, int y, int z) throws Throwable {
        // Biomes are looked up at quarter resolution, with block coordinates shifted right by 2,
        // so blocks 0 to 3 share one cell. The grass color is then evaluated at the block's own x
        // and z.
        Object holder = biome.invoke(chunk, x >> 2, y >> 2, z >> 2);
        return (int) grassColor.invoke(value.invoke(holder), (double) x, (double) z);
    }

    /**
     * Scales one 8-bit channel by light/256 and caps it at 255, so brightening can saturate but
     * never spills into the next channel.
     */
    private static int channel(int component, int light) {
        return Math.min(255, (component & 255) * light >> 8);
    }

    @Override public int biomeColor(int x, int y, int z) {
        Object world = world();
        if (world == null) return 0;
        try {
            Object chunk = chunkNow.invoke(source.invoke(world), x >> 4, z >> 4);
            // Returns an opaque grass tint, or 0 when the chunk is not loaded.
            return chunk == null ? 0 : 0xFF000000 | grassTint(chunk, x, y, z);
        } catch (Throwable failure) {
            throw failed(failure);
        }
    }

    @Override public long dayTime() {
        Object world = world();
        try {
            // Returns 0 when no world is loaded.
            return world == null ? 0L : (long) time.invoke(world);
        } catch (Throwable failure) {
            throw failed(failure);
        }
    }

    /**
     * Errors are thrown from here directly. An unchecked exception is returned unchanged for the
     * caller to throw, and checked ones are wrapped with a fixed message.
     */
    private static RuntimeException failed(Throwable failure) {
        if (failure instanceof Error error) throw error;
        if (failure instanceof RuntimeException runtime) return runtime;
        return new IllegalStateException("Could not read client minimap surface", failure);
    }
}
