/*
 * Lets a sampler bound under a token replace a packed light value for a viewer; a token with
 * nothing bound returns the value unchanged.
 */
package neutron.bridge;

import java.lang.invoke.MethodHandle;
import java.util.concurrent.ConcurrentHashMap;

public final class DynamicLightRelay {
    private static final ConcurrentHashMap<Long, MethodHandle> SAMPLERS =
            new ConcurrentHashMap<>();

    private DynamicLightRelay() {}

    public static void bind(long token, MethodHandle sampler) {
        if (sampler == null) SAMPLERS.remove(token);
        else SAMPLERS.put(token, sampler);
    }

    public static int light(int packed, Object viewer, long token) {
        MethodHandle sampler = SAMPLERS.get(token);
        if (sampler == null) return packed;
        // invokeExact needs the sampler to have exactly the type (int, Object)int. Unchecked
        // failures are rethrown unchanged and checked ones are wrapped in IllegalStateException.
        try {
            return (int) sampler.invokeExact(packed, viewer);
        } catch (RuntimeException | Error failure) {
            throw failure;
        } catch (Throwable failure) {
            throw new IllegalStateException("Dynamic light sample", failure);
        }
    }
}
