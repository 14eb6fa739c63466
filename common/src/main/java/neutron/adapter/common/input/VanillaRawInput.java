/*
 * Turns on the game's raw mouse input option while enabled and, on restore, undoes only the change
 * it made itself. bind resolves the option's accessors and, on the client thread, checks whether
 * raw input is supported and binds get and set to the option instance. It returns null when raw
 * input is unsupported or binding fails. All reads and writes of the option go through
 * ClientDispatch.
 */
package neutron.adapter.common.input;

import java.lang.invoke.MethodHandle;
import java.util.concurrent.Callable;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.Host;
import neutron.spi.port.RawInputAccess;

/** Toggles vanilla raw mouse input and restores the previous setting afterwards. */
public final class VanillaRawInput implements RawInputAccess {
    public interface ClientDispatch { void run(Callable<Void> action) throws Exception; }

    private final ClientDispatch thread;
    private final MethodHandle get, set;
    /**
     * active records whether enable is in effect; changed records whether this class turned the
     * option on, so restore leaves alone a value the user had already set to true.
     */
    private boolean active, changed;

    VanillaRawInput(ClientDispatch thread, MethodHandle get, MethodHandle set) {
        this.thread = thread;
        this.get = get;
        this.set = set;
    }

    public static VanillaRawInput bind(Host host, MemberBindings members, Object client, ClientDispatch thread) {
        try {
            var supported = members.bind("com/mojang/blaze3d/platform/InputConstants#isRawMouseInputSupported()Z",
                    MemberBindings.Kind.STATIC);
            var options = members.bind("net/minecraft/client/Minecraft#options", MemberBindings.Kind.GET).bindTo(client);
            var raw = members.bind(
                    "net/minecraft/client/Options#rawMouseInput()Lnet/minecraft/client/OptionInstance;",
                    MemberBindings.Kind.VIRTUAL);
            var get = members.bind("net/minecraft/client/OptionInstance#get()Ljava/lang/Object;", MemberBindings.Kind.VIRTUAL);
            var set = members.bind("net/minecraft/client/OptionInstance#set(Ljava/lang/Object;)V", MemberBindings.Kind.VIRTUAL);
            // The array carries the instance out of the lambda and stays null when raw input is
            // unsupported.
            var result = new VanillaRawInput[1];
            thread.run(() -> {
                try {
                    if ((boolean) supported.invoke()) {
                        var option = raw.invoke(options.invoke());
                        result[0] = new VanillaRawInput(thread, get.bindTo(option), set.bindTo(option));
                    }
                    return null;
                } catch (Throwable failure) {
                    throw new IllegalStateException(failure);
                }
            });
            return result[0];
        } catch (Exception | LinkageError failure) {
            host.log("Raw Input unavailable", failure);
            return null;
        }
    }

    @Override
    public void enable() {
        update(true);
    }

    @Override
    public void restore() {
        update(false);
    }

    private void update(boolean enable) {
        try {
            thread.run(() -> {
                // Repeated calls to enable or restore are no-ops.
                if (enable == active) return null;
                try {
                    if (enable) {
                        changed = !(boolean) get.invoke();
                        active = true;
                        if (changed) set.invoke(true);
                    } else {
                        // The option is switched off only if this class switched it on and it is
                        // still on.
                        if (changed && (boolean) get.invoke()) set.invoke(false);
                        changed = false;
                        active = false;
                    }
                    return null;
                } catch (Throwable failure) {
                    throw new IllegalStateException(failure);
                }
            });
        } catch (Exception failure) {
            throw new IllegalStateException("Could not update vanilla raw mouse input", failure);
        }
    }
}
