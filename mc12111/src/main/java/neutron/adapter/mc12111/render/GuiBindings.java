/*
 * Resolves every GuiMember symbol through MemberBindings once, at construction, and turns each
 * into a handle that takes its arguments as one Object array and returns Object, so call can use
 * invokeExact for any member. Setting a pixel gets its own exactly typed handle, and the
 * float-array get and set methods are looked up on the class that POSE returns. Every invocation
 * failure passes through failed, which lets Errors through and wraps anything else with the
 * member's name.
 */
package neutron.adapter.mc12111.render;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.EnumMap;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.Host;
import neutron.spi.NameResolver;

final class GuiBindings {
    private final EnumMap<GuiMember, MethodHandle> calls =
            new EnumMap<>(GuiMember.class);
    private final MethodHandle pixel, getPose, setPose;

    GuiBindings(Host host, NameResolver names)
            throws ReflectiveOperationException {
        MemberBindings bindings = new MemberBindings(host, names);
        for (GuiMember member : GuiMember.values()) {
            MethodHandle bound = bindings.bind(member.symbol, member.kind);
            // asType to Object yields null for void members, and boxed arguments are unboxed for
            // primitive parameters, so call(FILL, graphics, 0, 0, 1, 1, argb) works with Integer
            // values.
            calls.put(member, bound
                    .asSpreader(Object[].class, bound.type().parameterCount())
                    .asType(MethodType.methodType(Object.class,
                            Object[].class)));
        }
        // Kept apart from calls so the per-pixel upload loop passes ints directly instead of
        // boxing them into a new varargs array for every pixel.
        pixel = bindings.bind(GuiMember.PIXEL.symbol, GuiMember.PIXEL.kind)
                .asType(MethodType.methodType(void.class, Object.class,
                        int.class, int.class, int.class));
        Class<?> stack = bindings.bind(GuiMember.POSE.symbol,
                GuiMember.POSE.kind).type().returnType();
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        getPose = lookup.unreflect(stack.getMethod("get", float[].class));
        setPose = lookup.unreflect(stack.getMethod("set", float[].class));
    }

    Object call(GuiMember member, Object... args) {
        try {
            return calls.get(member).invokeExact(args);
        } catch (Throwable cause) {
            throw failed(member.symbol, cause);
        }
    }

    void pixel(Object image, int x, int y, int argb) {
        try {
            pixel.invokeExact(image, x, y, argb);
        } catch (Throwable cause) {
            throw failed(GuiMember.PIXEL.symbol, cause);
        }
    }

    void readPose(Object stack, float[] target) {
        try { getPose.invoke(stack, target); }
        catch (Throwable cause) { throw failed("Matrix3x2f.get", cause); }
    }

    void writePose(Object stack, float[] value) {
        try { setPose.invoke(stack, value); }
        catch (Throwable cause) { throw failed("Matrix3x2f.set", cause); }
    }

    private static RuntimeException failed(String member, Throwable cause) {
        // Errors are rethrown unchanged; any other Throwable, checked ones included, comes back as
        // an IllegalStateException for the caller to throw.
        if (cause instanceof Error error) throw error;
        return new IllegalStateException(member, cause);
    }
}
