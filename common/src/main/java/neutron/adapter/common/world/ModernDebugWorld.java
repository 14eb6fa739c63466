/*
 * Reads the client's current world for debug rendering: world bounds, chunks that are already
 * loaded, block air and spawn-floor tests, and sky or block light at a position. The constructor
 * binds every needed member by name and chooses signatures from the release id where mappings
 * differ. Each accessor invokes its bound handles directly, and any failure is rethrown as an
 * IllegalStateException naming the read.
 */
package neutron.adapter.common.world;

import java.lang.invoke.MethodHandle;

import neutron.adapter.common.binding.MemberBindings;
import neutron.core.portable.features.render.DebugWorldAccess;
import neutron.spi.Host;
import neutron.spi.UnresolvedSymbolException;

/** Observation-only world reads for debug rendering. */
public final class ModernDebugWorld implements DebugWorldAccess {
    private final Object minecraft;
    private final MethodHandle level, source, chunkNow, height, minY, pos, state, air, spawn, zombie,
        sky, block, brightness;

    /**
     * A member that cannot be resolved is logged and yields null instead of throwing, so callers
     * must treat null as "unavailable".
     */
    public static ModernDebugWorld bind(Host host, MemberBindings bindings, Object minecraft) {
        try {
            return new ModernDebugWorld(host.releaseId(), bindings, minecraft);
        } catch (UnresolvedSymbolException missing) {
            host.log("Debug world observations unavailable", missing);
            return null;
        }
    }

    ModernDebugWorld(String release, MemberBindings b, Object minecraft) {
        this.minecraft = minecraft;
        level = b.bind("net/minecraft/client/Minecraft#level", MemberBindings.Kind.GET);
        source = b.bind("net/minecraft/client/multiplayer/ClientLevel#getChunkSource()"
            + "Lnet/minecraft/client/multiplayer/ClientChunkCache;", MemberBindings.Kind.VIRTUAL);
        chunkNow = b.bind("net/minecraft/world/level/chunk/ChunkSource#getChunkNow(II)"
            + "Lnet/minecraft/world/level/chunk/LevelChunk;", MemberBindings.Kind.VIRTUAL);
        height = b.bind("net/minecraft/world/level/LevelHeightAccessor#getHeight()I",
            MemberBindings.Kind.VIRTUAL);
        pos = b.bind("net/minecraft/core/BlockPos#<init>(III)V", MemberBindings.Kind.CONSTRUCTOR);
        state = b.bind("net/minecraft/world/level/chunk/LevelChunk#getBlockState(Lnet/minecraft/core/BlockPos;)"
            + "Lnet/minecraft/world/level/block/state/BlockState;", MemberBindings.Kind.VIRTUAL);
        air = b.bind("net/minecraft/world/level/block/state/BlockBehaviour$BlockStateBase#isAir()Z",
            MemberBindings.Kind.VIRTUAL);
        spawn = b.bind("net/minecraft/world/level/block/state/"
            + "BlockBehaviour$BlockStateBase#isValidSpawn(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;"
            + "Lnet/minecraft/world/entity/EntityType;)Z", MemberBindings.Kind.VIRTUAL);
        // Releases "26.2" and "26.3" read the zombie type from EntityTypes; every other release
        // reads it from EntityType.
        zombie = b.bind(release.equals("26.2") || release.equals("26.3")
            ? "net/minecraft/world/entity/EntityTypes#ZOMBIE"
            : "net/minecraft/world/entity/EntityType#ZOMBIE", MemberBindings.Kind.GET_STATIC);
        sky = b.bind("net/minecraft/world/level/LightLayer#SKY", MemberBindings.Kind.GET_STATIC);
        block = b.bind("net/minecraft/world/level/LightLayer#BLOCK", MemberBindings.Kind.GET_STATIC);
        // Only "1.20.1" uses getMinBuildHeight; every other release uses getMinY.
        minY = b.bind(release.equals("1.20.1")
            ? "net/minecraft/world/level/LevelHeightAccessor#getMinBuildHeight()I"
            : "net/minecraft/world/level/LevelHeightAccessor#getMinY()I",
            MemberBindings.Kind.VIRTUAL);
        // Releases starting with "26." declare getBrightness on BlockAndLightGetter; earlier
        // releases declare it on BlockAndTintGetter.
        brightness = b.bind(release.startsWith("26.")
            ? "net/minecraft/world/level/BlockAndLightGetter#getBrightness("
                + "Lnet/minecraft/world/level/LightLayer;Lnet/minecraft/core/BlockPos;)I"
            : "net/minecraft/world/level/BlockAndTintGetter#getBrightness("
                + "Lnet/minecraft/world/level/LightLayer;Lnet/minecraft/core/BlockPos;)I",
            MemberBindings.Kind.VIRTUAL);
    }

    @Override public Object world() {
        // Returns whatever the client's level field currently holds, with no check, so the caller
        // sees the raw value.
        try { return level.invoke(minecraft); } catch (Throwable failure) {
            throw new IllegalStateException("Current world read failed", failure);
        }
    }

    @Override public int minY(Object world) {
        try { return (int) minY.invoke(world); } catch (Throwable failure) {
            throw new IllegalStateException("Debug world minY read failed", failure);
        }
    }

    @Override public int height(Object world) {
        try { return (int) height.invoke(world); } catch (Throwable failure) {
            throw new IllegalStateException("Debug world height read failed", failure);
        }
    }

    @Override public Object loadedChunk(Object world, int chunkX, int chunkZ) {
        try {
            // The chunk source is looked up fresh on every call, and the chunk comes from
            // getChunkNow with the given chunk coordinates.
            Object chunkSource = source.invoke(world);
            return chunkNow.invoke(chunkSource, chunkX, chunkZ);
        } catch (Throwable failure) {
            throw new IllegalStateException("Debug world loadedChunk read failed", failure);
        }
    }

    @Override public boolean air(Object chunk, int x, int y, int z) {
        try {
            // A new BlockPos is built from the given coordinates on every call, and they are
            // passed to the chunk unchanged.
            Object blockPos = pos.invoke(x, y, z);
            return (boolean) air.invoke(state.invoke(chunk, blockPos));
        } catch (Throwable failure) {
            throw new IllegalStateException("Debug world air read failed", failure);
        }
    }

    @Override public boolean spawnFloor(Object chunk, int x, int y, int z) {
        try {
            Object blockPos = pos.invoke(x, y, z);
            // The chunk itself serves as the BlockGetter, and the zombie entity type is the mob
            // that the spawn floor is tested against.
            return (boolean) spawn.invoke(state.invoke(chunk, blockPos), chunk, blockPos, zombie.invoke());
        } catch (Throwable failure) {
            throw new IllegalStateException("Debug world spawnFloor read failed", failure);
        }
    }

    @Override public int light(Object world, int x, int y, int z, boolean skyLight) {
        try {
            // Sky or block light is chosen per call from the two static LightLayer constants, and
            // the brightness is read from the world rather than from a chunk.
            Object type = skyLight ? sky.invoke() : block.invoke();
            return (int) brightness.invoke(world, type, pos.invoke(x, y, z));
        } catch (Throwable failure) {
            throw new IllegalStateException("Debug world light read failed", failure);
        }
    }
}
