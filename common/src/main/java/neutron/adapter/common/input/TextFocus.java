/*
 * Starts and stops text input on the game's TextInputManager for one screen owner. The manager's
 * methods are bound once to the instance taken from the Minecraft object. focus starts input on
 * its first call and updates the input area on every call; close stops input only if it was
 * started.
 */
package neutron.adapter.common.input;

import java.lang.invoke.MethodHandle;
import java.util.Objects;

import neutron.adapter.common.binding.MemberBindings;

public final class TextFocus implements AutoCloseable {
    private static final String MANAGER = "com/mojang/blaze3d/platform/TextInputManager";

    private final Object owner;
    private final MethodHandle start, stop, area;
    private boolean active;

    public TextFocus(MemberBindings bindings, Object minecraft, Object screenOwner) {
        // The same owner is passed to both start and stop, so they always refer to one object.
        owner = Objects.requireNonNull(screenOwner);
        MethodHandle manager = bindings.bind(
            "net/minecraft/client/Minecraft#textInputManager()Lcom/mojang/blaze3d/platform/TextInputManager;",
            MemberBindings.Kind.VIRTUAL);
        Object receiver = call(manager, minecraft);
        start = bindings.bind(MANAGER + "#startTextInput(Ljava/lang/Object;)V",
                MemberBindings.Kind.VIRTUAL).bindTo(receiver);
        stop = bindings.bind(MANAGER + "#stopTextInput(Ljava/lang/Object;)V",
                MemberBindings.Kind.VIRTUAL).bindTo(receiver);
        area = bindings.bind(MANAGER + "#setTextInputArea(IIII)V",
                MemberBindings.Kind.VIRTUAL).bindTo(receiver);
    }

    public void focus(int left, int top, int right, int bottom) {
        if (!active) {
            active = true;
            call(start, owner);
        }
        // Runs on every call, including the first, so the area tracks the caller's latest bounds.
        call(area, left, top, right, bottom);
    }

    @Override
    public void close() {
        if (active) {
            call(stop, owner);
            active = false;
        }
    }

    private static Object call(MethodHandle method, Object... args) {
        try {
            // invokeWithArguments spreads the array into the handle's parameters, adapting types
            // as needed. Checked throwables are wrapped, and errors and runtime exceptions pass
            // through.
            return method.invokeWithArguments(args);
        } catch (Error | RuntimeException failure) {
            throw failure;
        } catch (Throwable failure) {
            throw new IllegalStateException("Vanilla text input failed", failure);
        }
    }
}
