/*
 * Passes badge drawing calls to a single bound sink, from static calls or from invokedynamic call
 * sites. filter lets the sink replace a value, and link builds a call site that shows the
 * arguments to the sink before the draw runs. If the sink fails, the failure is swallowed and the
 * original behaviour continues.
 */
package neutron.bridge;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.function.BiFunction;

public final class BadgeRelay {
    private static volatile BiFunction<String, Object[], Object> sink;

    private BadgeRelay() {}

    /**
     * Replacing an active sink with another one throws. Clearing with null always succeeds, and
     * binding again after a clear is allowed.
     */
    public static synchronized void bind(BiFunction<String, Object[], Object> next) {
        if (sink != null && next != null) {
            throw new IllegalStateException("Badge relay already active");
        }
        sink = next;
    }

    public static Object filter(Object value, Object stack, Object overlay, String drawMethod) {
        BiFunction<String, Object[], Object> next = sink;
        if (next == null) {
            return value;
        }
        // A sink that throws a runtime or linkage error yields the unchanged value, so the caller
        // draws as if nothing were bound.
        try {
            return next.apply(drawMethod, new Object[] { value, stack, overlay });
        } catch (RuntimeException | LinkageError failure) {
            return value;
        }
    }

    public static CallSite link(MethodHandles.Lookup caller, String drawMethod, MethodType type,
            MethodHandle itemTester, MethodHandle holderInjector) throws ReflectiveOperationException {
        // observe is given the method name and the two handles, then collects every call-site
        // argument into one array and returns void. foldArguments therefore runs it first and
        // passes all arguments on unchanged.
        MethodHandle observe = MethodHandles.lookup()
                .findStatic(BadgeRelay.class, "observe", MethodType.methodType(void.class, String.class,
                        MethodHandle.class, MethodHandle.class, Object[].class));
        observe = MethodHandles.insertArguments(observe, 0, drawMethod, itemTester, holderInjector)
                .asCollector(Object[].class, type.parameterCount())
                .asType(type.changeReturnType(void.class));
        MethodHandle draw = itemTester;
        // For any name other than "draw", the target calls holderInjector with itemTester's result
        // as its second argument. It also takes one extra trailing Object argument, which it
        // ignores.
        if (!drawMethod.equals("draw")) {
            MethodHandle forward = itemTester.asType(
                    itemTester.type().changeReturnType(holderInjector.type().parameterType(1)));
            draw = MethodHandles.collectArguments(holderInjector, 1, forward);
            draw = MethodHandles.dropArguments(draw, draw.type().parameterCount(), Object.class);
        }
        return new ConstantCallSite(MethodHandles.foldArguments(draw, observe));
    }

    @SuppressWarnings("unused")
    private static void observe(String drawMethod, MethodHandle itemTester, MethodHandle holderInjector, Object[] args) {
        BiFunction<String, Object[], Object> next = sink;
        if (next == null) return;
        try {
            next.apply(drawMethod, new Object[] { itemTester, holderInjector, args });
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
