/*
 * The 1.8.9 Source of minimap terrain: a loaded chunk is the current world's chunk at the position
 * when it is a plain chunk (the game answers unloaded positions with an empty subclass); a column's surface is the highest block at
 * or under the chunk's height map whose map colour is not empty, its colour that map colour made
 * opaque. The members are bound by their mapped names once, and the constructor throws when one is
 * missing.
 */
package neutron.core.module.mods.minimap;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import neutron.core.mapping.Mappings;
import neutron.core.mapping.Mappings.GameClass;
import neutron.core.mapping.Mappings.Member;
import neutron.core.replay.spi.GameBridge;

public final class LegacyChunkColors implements MinimapTerrain.Source {
    private final GameBridge bridge;
    private final Method height, state, block, mapColor;
    private final Field colorValue;
    private final Constructor<?> pos;
    private final Class<?> type;

    public LegacyChunkColors(GameBridge bridge, Object minecraft, Mappings mappings) throws ReflectiveOperationException {
        this.bridge = bridge;
        ClassLoader loader = minecraft.getClass().getClassLoader();
        Class<?> chunk = GameClass.CHUNK.resolve(mappings, loader);
        type = chunk;
        Class<?> position = GameClass.BLOCK_POS.resolve(mappings, loader);
        Class<?> blockState = GameClass.BLOCK_STATE.resolve(mappings, loader);
        height = chunk.getMethod(Member.CHUNK_HEIGHT.in(mappings), int.class, int.class);
        state = chunk.getMethod(Member.CHUNK_STATE.in(mappings), position);
        block = blockState.getMethod(Member.STATE_BLOCK.in(mappings));
        mapColor = GameClass.BLOCK.resolve(mappings, loader).getMethod(Member.BLOCK_MAP_COLOR.in(mappings), blockState);
        colorValue = mapColor.getReturnType().getField(Member.MAP_COLOR_VALUE.in(mappings));
        pos = position.getConstructor(int.class, int.class, int.class);
    }

    @Override public Object loadedChunk(int chunkX, int chunkZ) {
        Object world = bridge.world();
        Object chunk = world == null ? null : bridge.chunkAt(world, chunkX, chunkZ);
        return chunk != null && chunk.getClass() == type ? chunk : null;
    }

    @Override public void sample(Object chunk, int chunkX, int chunkZ, int[] rgba, int[] heights) {
        try {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    int i = z * 16 + x, color = 0, y = (Integer) height.invoke(chunk, x, z) - 1;
                    for (; y >= 0; y--) {
                        Object at = state.invoke(chunk, pos.newInstance(chunkX * 16 + x, y, chunkZ * 16 + z));
                        color = colorValue.getInt(mapColor.invoke(block.invoke(at), at));
                        if (color != 0) break;
                    }
                    rgba[i] = color == 0 ? 0 : 0xFF000000 | color;
                    heights[i] = color == 0 ? -1 : y;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException unreadable) {
            // A chunk that cannot be read shows empty until it is sampled again.
            Arrays.fill(rgba, 0);
            Arrays.fill(heights, -1);
        }
    }
}
