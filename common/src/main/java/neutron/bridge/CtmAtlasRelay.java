/*
 * Lets a loader bound under a token expand the packs handed to the atlas source; with no loader,
 * the packs pass through unchanged.
 */
package neutron.bridge;

import java.lang.invoke.MethodHandle;
import java.util.concurrent.ConcurrentHashMap;

public final class CtmAtlasRelay {
    private static final ConcurrentHashMap<Long, MethodHandle> LOADERS = new ConcurrentHashMap<>();

    private CtmAtlasRelay() {}

    public static void bind(long token, MethodHandle loader) {
        if (loader == null) LOADERS.remove(token);
        else LOADERS.put(token, loader);
    }

    public static Object expand(Object packs, Object manager, Object blocks, long token) {
        MethodHandle loader = LOADERS.get(token);
        if (loader == null) return packs;
        // invokeExact needs the bound handle to have exactly the type (Object, Object,
        // Object)Object. Runtime exceptions and errors are rethrown as they are; any other
        // throwable is wrapped in IllegalStateException.
        try {
            return (Object) loader.invokeExact(packs, manager, blocks);
        } catch (RuntimeException | Error failure) {
            throw failure;
        } catch (Throwable failure) {
            throw new IllegalStateException("Connected texture atlas source", failure);
        }
    }
}
