/*
 * Caches one method handle per Member, bound through MemberBindings when require is called, and
 * invokes it with zero, one or two arguments, casting the result to the caller's type.
 */
package neutron.adapter.mc12111.game;

import java.lang.invoke.MethodHandle;
import java.util.EnumMap;

import neutron.adapter.common.binding.MemberBindings;

final class Bindings {
    private final EnumMap<Member, MethodHandle> handles = new EnumMap<>(Member.class);

    private final MemberBindings bindings;

    Bindings(MemberBindings bindings) {
        this.bindings = bindings;
    }

    void require(Member... members) {
        for (Member member : members) {
            // computeIfAbsent binds each member only once. If bind throws, nothing is stored and
            // the failure reaches the caller of require. asFixedArity stops a varargs target from
            // collecting the arguments that read passes.
            handles.computeIfAbsent(member, m -> bindings.bind(m.id, m.kind).asFixedArity());
        }
    }

    <T> T read(Member member) {
        try {
            // A member that was never required has no handle, so a NullPointerException follows;
            // being a RuntimeException, it is rethrown unchanged.
            return (T) handles.get(member).invoke();
        } catch (Throwable ex) {
            throw failure(member, ex);
        }
    }

    <T> T read(Member member, Object arg) {
        try {
            return (T) handles.get(member).invoke(arg);
        } catch (Throwable ex) {
            throw failure(member, ex);
        }
    }

    <T> T read(Member member, Object receiver, Object arg) {
        try {
            return (T) handles.get(member).invoke(receiver, arg);
        } catch (Throwable ex) {
            throw failure(member, ex);
        }
    }

    /**
     * Errors are thrown from here, and runtime exceptions are returned unchanged. Only checked
     * throwables are wrapped in an exception that names the member id.
     */
    private static RuntimeException failure(Member member, Throwable cause) {
        if (cause instanceof Error error) {
            throw error;
        }
        if (cause instanceof RuntimeException runtime) {
            return runtime;
        }
        return new IllegalStateException("Failed to invoke " + member.id, cause);
    }
}
