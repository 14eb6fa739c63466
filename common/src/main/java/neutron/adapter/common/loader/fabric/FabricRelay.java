/*
 * Finds or defines the class neutron.bridge.FabricEventRelayV1 in the loader of
 * neutron.bridge.Bridge, then keeps its static bind and clear methods for FabricClientEvents to
 * call. The class bytes come from this class's own resources, and every reflective call goes
 * through invoke, which unwraps target exceptions.
 */
package neutron.adapter.common.loader.fabric;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.function.Consumer;

/** Loads the event relay into the bridge's class loader and calls it reflectively. */
final class FabricRelay {
    private final Method bind;
    private final Method clear;

    FabricRelay(ClassLoader game) throws ReflectiveOperationException, IOException {
        Class<?> anchor = Class.forName("neutron.bridge.Bridge", false, game);
        String name = "neutron.bridge.FabricEventRelayV1";
        Class<?> relay;
        // Locking the Bridge class object serialises lookup and definition, so two sessions
        // opening at once cannot both define the relay, which would fail as a duplicate class.
        synchronized (anchor) {
            try { relay = Class.forName(name, false, anchor.getClassLoader()); }
            catch (ClassNotFoundException missing) {
                try (InputStream bytes = FabricRelay.class
                        .getResourceAsStream("/" + name.replace('.', '/') + ".class")) {
                    if (bytes == null) throw new IOException("Missing " + name, missing);
                    // privateLookupIn on Bridge lets defineClass place the relay in Bridge's
                    // loader and package.
                    relay = MethodHandles.privateLookupIn(anchor, MethodHandles.lookup())
                            .defineClass(bytes.readAllBytes());
                }
            }
        }
        // Class.forName may return a relay loaded by a parent loader, so only a relay that belongs
        // to Bridge's own loader is accepted.
        if (relay.getClassLoader() != anchor.getClassLoader()) {
            throw new IOException("Unexpected Fabric relay loader");
        }
        bind = relay.getMethod("bind", Object.class, Method.class, Object.class,
                Consumer.class, Consumer.class);
        clear = relay.getMethod("clear", Object.class);
    }

    void bind(Object event, Method sam, Object owner, Consumer<Object[]> sink, Consumer<Object> register) {
        invoke(bind, null, event, sam, owner, sink, register);
    }

    void clear(Object owner) { invoke(clear, null, owner); }

    static Object invoke(Method method, Object target, Object... args) {
        // A callback's own exception becomes the cause of an IllegalStateException, so even
        // runtime exceptions arrive wrapped; access failures have no cause and are wrapped
        // directly.
        try { return method.invoke(target, args); }
        catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Failed " + method,
                    failure.getCause() == null ? failure : failure.getCause());
        }
    }
}
