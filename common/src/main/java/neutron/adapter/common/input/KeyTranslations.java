/*
 * Calls one of the core KeyTable's static tables, chosen by the sdl flag, through method handles,
 * so codes can be translated between native keys or buttons and bindings and given a display name
 * without linking against that class. Every call goes through invokeExact, and failures come back
 * unchecked through propagate.
 */
package neutron.adapter.common.input;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.OptionalInt;

final class KeyTranslations {
    /**
     * Also read by ModernInput to choose its modifier and repeat rules.
     */
    final boolean sdl;
    private final MethodHandle fromKey, fromButton, toKey, toButton, displayName;

    KeyTranslations(boolean sdl) throws ReflectiveOperationException {
        this(Class.forName("neutron.core.portable.input.KeyTable"), sdl);
    }

    KeyTranslations(Class<?> type, boolean sdl) throws ReflectiveOperationException {
        this.sdl = sdl;
        // Reads a public static field, so get takes null; true selects SDL3, false GLFW.
        Object table = type.getField(sdl ? "SDL3" : "GLFW").get(null);
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        MethodType signature = MethodType.methodType(OptionalInt.class, int.class);
        // bindTo fixes the table as receiver, leaving handles of type (int)OptionalInt.
        fromKey = lookup.findVirtual(type, "fromKey", signature).bindTo(table);
        fromButton = lookup.findVirtual(type, "fromButton", signature).bindTo(table);
        toKey = lookup.findVirtual(type, "toKey", signature).bindTo(table);
        toButton = lookup.findVirtual(type, "toButton", signature).bindTo(table);
        // displayName is static, so it is shared by both tables.
        displayName = lookup.findStatic(type, "displayName", MethodType.methodType(String.class, int.class));
    }

    OptionalInt fromKey(int code) { return translate(fromKey, code); }
    OptionalInt fromButton(int code) { return translate(fromButton, code); }
    OptionalInt toKey(int code) { return translate(toKey, code); }
    OptionalInt toButton(int code) { return translate(toButton, code); }

    private static OptionalInt translate(MethodHandle method, int code) {
        try {
            // invokeExact needs the cast and the int argument to match the handle type exactly;
            // otherwise it throws WrongMethodTypeException.
            return (OptionalInt) method.invokeExact(code);
        } catch (Throwable failure) {
            throw propagate(failure);
        }
    }

    String name(int code) {
        try {
            return (String) displayName.invokeExact(code);
        } catch (Throwable failure) {
            throw propagate(failure);
        }
    }

    private static RuntimeException propagate(Throwable failure) {
        // Errors are thrown straight away. Runtime exceptions are returned for the caller to
        // rethrow unchanged, and checked throwables are wrapped.
        if (failure instanceof Error e) throw e;
        if (failure instanceof RuntimeException e) return e;
        return new IllegalStateException("Could not call the core key table", failure);
    }
}
