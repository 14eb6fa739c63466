/*
 * Lets a callback for each cap rewrite fragment shader source and transform a matrix value;
 * without a binding, both return their input.
 */
package neutron.bridge;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

public final class FoilColorRelay {
    private static final ConcurrentHashMap<Long, Object[]> CALLBACKS =
            new ConcurrentHashMap<>();

    public static void bind(long cap, BiFunction<String, Object, String> shader,
            BiFunction<Object, Object, Object> matrix) {
        // A null shader callback removes the binding for the cap.
        if (shader == null) CALLBACKS.remove(cap);
        else CALLBACKS.put(cap, new Object[] { shader, matrix });
    }

    public static String shader(String source, Object key, Object type, long cap) {
        // Only a type that is an enum constant named FRAGMENT is rewritten. Any other type,
        // including null, keeps its source even when a callback is bound.
        if (!(type instanceof Enum<?> shaderType) || !shaderType.name().equals("FRAGMENT"))
            return source;
        Object[] callbacks = CALLBACKS.get(cap);
        return callbacks == null ?
                source : ((BiFunction<String, Object, String>) callbacks[0]).apply(source, key);
    }

    public static Object matrix(Object value, Object context, long cap) {
        Object[] callbacks = CALLBACKS.get(cap);
        return callbacks == null ?
                value : ((BiFunction<Object, Object, Object>) callbacks[1]).apply(value, context);
    }

    private FoilColorRelay() {
    }
}
