/*
 * Lets a per-token method handle replace the quad result for a block, given its level and
 * position. The emit paths record that block in a thread-local for the length of the emit call, so
 * fabricQuad, which runs deeper on the same thread without those arguments, can still find them.
 * The earlier entry is restored afterwards so that nested emits unwind correctly. Tokens without a
 * rule skip the thread-local entirely.
 */
package neutron.bridge;

import java.lang.invoke.MethodHandle;
import java.util.concurrent.ConcurrentHashMap;

/** Applies a per-token quad rule to the block currently being emitted on this thread. */
public final class TerrainQuadRelayV2 {
    private static final ConcurrentHashMap<Long, MethodHandle> RULES = new ConcurrentHashMap<>();
    private static final ThreadLocal<Object[]> BLOCK = new ThreadLocal<>();
    private TerrainQuadRelayV2() {}

    public static void bind(long token, MethodHandle mapper) {
        if (mapper == null) RULES.remove(token);
        else RULES.put(token, mapper);
    }

    public static Object quad(Object level, Object position, Object fallback, long token) {
        MethodHandle mapper = RULES.get(token);
        if (mapper == null) return fallback;
        try {
            // invokeExact needs the handle typed as taking three Objects and returning Object.
            return mapper.invokeExact(level, position, fallback);
        } catch (RuntimeException | Error failure) {
            // Unchecked failures pass through unchanged; checked ones are wrapped because quad
            // declares no throws clause.
            throw failure;
        } catch (Throwable failure) {
            throw new IllegalStateException("Terrain quad render rule", failure);
        }
    }

    public static void emitLegacy(Object dispatcher, Object level, Object state, Object position,
        Object random, Object context, MethodHandle emit, long token) throws Throwable {
        if (!RULES.containsKey(token)) {
            // invoke rather than invokeExact lets the emit handle adapt the argument types.
            emit.invoke(dispatcher, level, state, position, random, context);
            return;
        }
        Object[] previous = BLOCK.get();
        try {
            BLOCK.set(new Object[] {level, position, token});
            emit.invoke(dispatcher, level, state, position, random, context);
        } finally {
            restore(previous);
        }
    }

    public static void emit(Object dispatcher, Object emitter, Object level, Object first,
        Object second, Object random, Object cull, MethodHandle emit, boolean stateFirst, long token)
        throws Throwable {
        if (!RULES.containsKey(token)) {
            emit.invoke(dispatcher, emitter, level, first, second, random, cull);
            return;
        }
        Object[] previous = BLOCK.get();
        try {
            // When the state comes first, the position is the second argument.
            Object stored = stateFirst ? second : first;
            // The token is stored so that fabricQuad ignores an entry set under a different token.
            BLOCK.set(new Object[] {level, stored, token});
            emit.invoke(dispatcher, emitter, level, first, second, random, cull);
        } finally {
            restore(previous);
        }
    }

    public static Object fabricQuad(Object fallback, long token) {
        Object[] block = BLOCK.get();
        // Outside any emit scope, or inside another token's scope, the fallback is returned.
        return block == null || (long) block[2] != token
            ? fallback
            : quad(block[0], block[1], fallback, token);
    }

    private static void restore(Object[] previous) {
        // Removing the entry, rather than setting null, clears the thread's slot when no outer
        // scope exists.
        if (previous == null) BLOCK.remove();
        else BLOCK.set(previous);
    }
}
