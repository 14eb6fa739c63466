/*
 * Resolves game members named by "owner#name(descriptor)" symbols into MethodHandles of a given
 * kind through MemberBindings, and holds the shared class-name constants the badge code builds
 * symbols from. call is the single invocation path every badge class uses for those handles.
 */
package neutron.adapter.common.badges;

import java.lang.invoke.MethodHandle;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.NameResolver;

final class BadgeBindings {
    static final String CHAT = "net/minecraft/network/chat/", COMPONENT = CHAT + "Component";
    static final String MUTABLE = CHAT + "MutableComponent", STYLE = CHAT + "Style";
    static final String FONT = "net/minecraft/client/gui/Font", MC = "net/minecraft/client/Minecraft";
    static final String PACK = "net/minecraft/server/packs/";
    static final String REPO = PACK + "repository/PackRepository";

    private final MemberBindings bindings;

    BadgeBindings(String version, NameResolver names, ClassLoader game) {
        bindings = new MemberBindings(version, game, names);
    }

    /**
     * Turns an internal name into a field descriptor, e.g. "a/B" becomes "La/B;".
     */
    static String ref(String type) {
        return "L" + type + ";";
    }

    Class<?> type(String symbol) {
        return bindings.type(symbol);
    }

    MethodHandle method(String symbol) {
        return bindings.bind(symbol, MemberBindings.Kind.VIRTUAL);
    }

    MethodHandle factory(String symbol) {
        return bindings.bind(symbol, MemberBindings.Kind.STATIC);
    }

    MethodHandle constructor(String symbol) {
        return bindings.bind(symbol, MemberBindings.Kind.CONSTRUCTOR);
    }

    MethodHandle field(String symbol) {
        return bindings.bind(symbol, MemberBindings.Kind.GET);
    }

    MethodHandle staticField(String symbol) {
        return bindings.bind(symbol, MemberBindings.Kind.GET_STATIC);
    }

    /**
     * invokeWithArguments spreads the varargs array, so callers may pass a whole argument array.
     * Unchecked throwables pass through unchanged, and checked ones are wrapped in
     * IllegalStateException so callers need not declare Throwable.
     */
    static Object call(MethodHandle handle, Object... args) {
        try {
            return handle.invokeWithArguments(args);
        } catch (RuntimeException | Error failure) {
            throw failure;
        } catch (Throwable failure) {
            throw new IllegalStateException(failure);
        }
    }
}
