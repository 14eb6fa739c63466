/*
 * Lets one view per array class rewrite the arrays passed through view; an array with no view
 * bound comes back unchanged.
 */
package neutron.bridge;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

public final class ControlsBridgeV1 {
    private static final ConcurrentHashMap<Class<?>, UnaryOperator<Object[]>> views =
            new ConcurrentHashMap<>();

    private ControlsBridgeV1() {}

    public static void bind(Class<?> arrayClass, UnaryOperator<Object[]> view) {
        // Only the first binding for a class stands and a second throws. unbind removes a view
        // only if that same instance is still bound.
        if (views.putIfAbsent(arrayClass, view) != null) {
            throw new IllegalStateException("Controls already attached");
        }
    }

    public static void unbind(Class<?> arrayClass, UnaryOperator<Object[]> view) {
        views.remove(arrayClass, view);
    }

    public static Object[] view(Object[] backing) {
        UnaryOperator<Object[]> view = views.get(backing.getClass());
        return view == null ? backing : view.apply(backing);
    }
}
