/*
 * Binds every GuiMember against the host once, at construction, and wraps each handle so it can be
 * invoked generically with an Object array. It also builds a few exactly typed handles for JOML
 * matrices, GL scissor queries and single-pixel writes. Construction throws if any member or
 * library class cannot be found, so a built instance always holds every handle. Any failure at
 * call time other than an Error leaves as an IllegalStateException named after the member.
 */
package neutron.adapter.mc1214.render;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.EnumMap;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.Host;
import neutron.spi.NameResolver;

final class GuiBindings {
    private final EnumMap<GuiMember, MethodHandle> calls = new EnumMap<>(GuiMember.class);
    private final MethodHandle pixel;
    private final MethodHandle matrix;
    private final MethodHandle readMatrix;
    private final MethodHandle enabled;
    private final MethodHandle integers;

    GuiBindings(Host host, NameResolver names) throws ReflectiveOperationException {
        MemberBindings bindings = new MemberBindings(host, names);
        for (GuiMember member : GuiMember.values()) {
            MethodHandle handle = bindings.bind(member.symbol, member.kind);
            // The spreader plus asType gives every handle the exact type (Object[])Object that the
            // invokeExact in call needs. Primitive parameters are unboxed from the array and a
            // void result comes back as null. An array of the wrong length or element type
            // therefore fails only when called, never when compiled.
            calls.put(member, handle.asSpreader(Object[].class, handle.type().parameterCount())
                    .asType(MethodType.methodType(Object.class, Object[].class)));
        }
        // PIXEL is bound a second time with its exact primitive type, so per-pixel writes skip the
        // boxing and array allocation that call would need.
        pixel = bindings.bind(GuiMember.PIXEL.symbol, GuiMember.PIXEL.kind)
                .asType(MethodType.methodType(void.class, Object.class, int.class, int.class, int.class));
        // Loading through the host client's class loader without initializing makes these the JOML
        // and LWJGL classes the host itself uses.
        Class<?> type = Class.forName("org.joml.Matrix4f", false, host.clientClass().getClassLoader());
        Class<?> gl = Class.forName("org.lwjgl.opengl.GL11", false, host.clientClass().getClassLoader());
        enabled = MethodHandles.publicLookup().findStatic(gl, "glIsEnabled", MethodType.methodType(boolean.class, int.class));
        integers = MethodHandles.publicLookup().findStatic(gl, "glGetIntegerv", MethodType.methodType(void.class, int.class, int[].class));
        MethodHandle ctor = MethodHandles.publicLookup().findConstructor(type, MethodType.methodType(void.class));
        MethodHandle set = MethodHandles.publicLookup().findVirtual(type, "set", MethodType.methodType(type, float[].class));
        readMatrix = MethodHandles.publicLookup()
                .findVirtual(type, "get", MethodType.methodType(float[].class, float[].class))
                .asType(MethodType.methodType(float[].class, Object.class, float[].class));
        // Composes the no-argument constructor into set, giving one handle that takes sixteen
        // floats, builds a fresh Matrix4f and returns what set returns.
        matrix = MethodHandles.collectArguments(set, 0, ctor).asType(MethodType.methodType(Object.class, float[].class));
    }

    Object call(GuiMember member, Object... args) {
        try {
            return calls.get(member).invokeExact(args);
        } catch (Throwable t) {
            throw failed(member.symbol, t);
        }
    }

    void pixel(Object image, int x, int y, int argb) {
        try {
            pixel.invokeExact(image, x, y, argb);
        } catch (Throwable t) {
            throw failed(GuiMember.PIXEL.symbol, t);
        }
    }

    /**
     * box needs at least four slots and is filled with the current scissor x, y, width and height
     * whether or not the test is enabled.
     */
    boolean hostScissor(int[] box) {
        try {
            // GL_SCISSOR_BOX, then GL_SCISSOR_TEST
            integers.invokeExact(3088, box);
            return (boolean) enabled.invokeExact(3089);
        } catch (Throwable failure) {
            throw failed("read scissor", failure);
        }
    }

    /**
     * Follows the pose stack to its top Matrix4f and copies it, in JOML's column-major order, into
     * a new 16-float array.
     */
    float[] callerMatrix(Object stack) {
        Object top = call(GuiMember.POSE_MATRIX, call(GuiMember.LAST_POSE, stack));
        try {
            return (float[]) readMatrix.invokeExact(top, new float[16]);
        } catch (Throwable t) {
            throw failed("Matrix4f.get", t);
        }
    }

    Object matrix(float[] columns) {
        try {
            return matrix.invokeExact(columns);
        } catch (Throwable t) {
            throw failed("Matrix4f.set", t);
        }
    }

    private static RuntimeException failed(String member, Throwable cause) {
        // Errors are rethrown unchanged. Anything else, including a RuntimeException from the
        // target, is wrapped with member as the message and returned for the caller to throw.
        if (cause instanceof Error error) throw error;
        return new IllegalStateException(member, cause);
    }
}
