/*
 * Sets SDL's relative mouse system-scale hint and later puts back whatever value it held before.
 * bind asks SDL for the current video driver and returns an instance only for x11, wayland or
 * windows, otherwise null. Every SDL call runs through thread.run. updateHint keeps baseline, the
 * value before the first change, and owned, the value last set, so restore can either reset the
 * hint or set the old value again.
 */
package neutron.adapter.common.input;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Objects;

import neutron.spi.Host;
import neutron.spi.port.RawInputScalingAccess;

public final class SdlRawInput implements RawInputScalingAccess {
    private static final String UNSCALED = "0", SYSTEM_SCALED = "1";

    private final VanillaRawInput.ClientDispatch thread;
    private final Hint hint;
    private String baseline, owned;

    /**
     * The three SDL hint calls this class needs; bindHint supplies the real ones.
     */
    interface Hint {
        String get() throws Throwable;
        boolean set(String value) throws Throwable;
        boolean reset() throws Throwable;
    }

    SdlRawInput(VanillaRawInput.ClientDispatch thread, Hint hint) {
        this.thread = thread;
        this.hint = hint;
    }

    public static SdlRawInput bind(Host host, VanillaRawInput.ClientDispatch thread) {
        try {
            ClassLoader loader = host.clientClass().getClassLoader();
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            Class<?> video = Class.forName("org.lwjgl.sdl.SDLVideo", false, loader);
            MethodHandle driver = lookup.findStatic(video, "SDL_GetCurrentVideoDriver",
                MethodType.methodType(String.class));
            // A one-slot array because the lambda can't assign a local variable.
            SdlRawInput[] result = new SdlRawInput[1];
            thread.run(() -> {
                try {
                    String platform = (String) driver.invokeExact();
                    if ("x11".equals(platform) || "wayland".equals(platform)
                            || "windows".equals(platform)) {
                        // For any other driver result stays null, and bind returns null.
                        result[0] = new SdlRawInput(thread, bindHint(loader));
                    }
                    return null;
                } catch (Throwable failure) {
                    // Wrapped so the failure can leave the lambda; the outer catch logs it and
                    // returns null.
                    throw new IllegalStateException(failure);
                }
            });
            return result[0];
        } catch (Exception | LinkageError failure) {
            host.log("SDL Raw Input unavailable", failure);
            return null;
        }
    }

    private static Hint bindHint(ClassLoader loader) throws Throwable {
        Class<?> hints = Class.forName("org.lwjgl.sdl.SDLHints", false, loader);
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        String name = (String) lookup.findStaticGetter(hints,
            "SDL_HINT_MOUSE_RELATIVE_SYSTEM_SCALE", String.class).invoke();
        MethodHandle get = lookup.findStatic(hints, "SDL_GetHint",
            MethodType.methodType(String.class, CharSequence.class));
        MethodHandle set = lookup.findStatic(hints, "SDL_SetHint",
            MethodType.methodType(boolean.class, CharSequence.class, CharSequence.class));
        MethodHandle reset = lookup.findStatic(hints, "SDL_ResetHint",
            MethodType.methodType(boolean.class, CharSequence.class));
        return new Hint() {
            @Override
            public String get() throws Throwable { return (String) get.invoke(name); }

            @Override
            public boolean set(String value) throws Throwable { return (boolean) set.invoke(name, value); }

            @Override
            public boolean reset() throws Throwable { return (boolean) reset.invoke(name); }
        };
    }

    public void enable(boolean systemAcceleration) {
        update(systemAcceleration ? SYSTEM_SCALED : UNSCALED);
    }

    public void restore() { update(null); }

    private void update(String requested) {
        try {
            thread.run(() -> {
                try {
                    updateHint(requested);
                    return null;
                } catch (Throwable failure) {
                    throw new IllegalStateException(failure);
                }
            });
        } catch (Exception failure) {
            throw new IllegalStateException("Could not update SDL raw mouse input", failure);
        }
    }

    // Sets or restores the hint, remembering the prior value; stops owning it if something else changed it.
    private void updateHint(String requested) throws Throwable {
        // Nothing has been set, so there is nothing to restore.
        if (requested == null && owned == null) return;
        String current = hint.get();
        // The hint no longer holds the value set here, so something else changed it; ownership is
        // dropped, and a later restore leaves it alone.
        if (owned != null && !Objects.equals(owned, current)) {
            owned = null;
            baseline = null;
        }
        if (requested == null) {
            if (owned == null) return;
            // A null baseline means the hint was unset before, so it is reset rather than set. For
            // example, enabling "1" over an unset hint and then restoring calls reset().
            boolean restored = baseline == null ? hint.reset() : hint.set(baseline);
            if (!restored) throw new IllegalStateException("SDL did not restore the relative mouse hint");
            owned = null;
            baseline = null;
        } else if (!requested.equals(current) && (current != null || !UNSCALED.equals(requested))) {
            if (!hint.set(requested)) throw new IllegalStateException("SDL did not accept the relative mouse hint");
            // baseline is captured only on the first change, so switching from "1" to "0" still
            // restores the value from before "1".
            if (owned == null) baseline = current;
            owned = requested;
        }
    }
}
