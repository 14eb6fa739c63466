/*
 * Registers one proxy listener per event object and forwards its callbacks to a sink that owners
 * can attach, replace or detach later. bind reuses the existing relay for an event instead of
 * registering a second proxy, so binding again only swaps owner and sink. clear detaches an
 * owner's sinks but leaves the proxies registered. The class lock guards all relay state, and
 * invoke holds it while calling a sink. claim and release separately track one registry object per
 * registry class.
 */
package neutron.bridge;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.function.Consumer;

public final class FabricEventRelayV1 implements InvocationHandler {
    /**
     * Relays are held weakly, so each stays alive only while something else, such as its
     * registered proxy, refers to it. Cleared references are pruned in bind and clear.
     */
    private static final ArrayList<WeakReference<FabricEventRelayV1>> entries = new ArrayList<>();
    private static final WeakHashMap<Class<?>, Object> registries = new WeakHashMap<>();

    private final WeakReference<Object> event;
    private final Method sam;
    private Object owner;
    private Consumer<Object[]> sink;

    /**
     * Only one registry per class can be claimed; release removes it only when the same registry
     * is passed.
     */
    public static synchronized void claim(Class<?> registryClass, Object registry) {
        if (registries.putIfAbsent(registryClass, registry) != null) {
            throw new IllegalStateException("Fabric HUD registry already claimed");
        }
    }

    public static synchronized void release(Class<?> registryClass, Object registry) {
        registries.remove(registryClass, registry);
    }

    private FabricEventRelayV1(Object event, Method sam) {
        this.event = new WeakReference<>(event);
        this.sam = sam;
    }

    public static synchronized void bind(Object event, Method sam, Object owner,
            Consumer<Object[]> sink, Consumer<Object> register) {
        entries.removeIf(reference -> reference.get() == null);
        for (WeakReference<FabricEventRelayV1> reference : entries) {
            FabricEventRelayV1 existing = reference.get();
            // Events are matched by identity. A relay with a different sam, or one held by another
            // owner, cannot be taken over. A relay that is unowned or has the same owner is
            // rebound without calling register again.
            if (existing == null || existing.event.get() != event) continue;
            if (!existing.sam.equals(sam) || existing.owner != null && existing.owner != owner) {
                throw new IllegalStateException("Fabric event already claimed");
            }
            existing.owner = owner;
            existing.sink = sink;
            return;
        }
        FabricEventRelayV1 relay = new FabricEventRelayV1(event, sam);
        Class<?> callback = sam.getDeclaringClass();
        // The proxy implements only the interface that declares sam and is loaded through that
        // interface's class loader.
        Object proxy = Proxy.newProxyInstance(callback.getClassLoader(), new Class<?>[] { callback }, relay);
        register.accept(proxy);
        entries.add(new WeakReference<>(relay));
        relay.owner = owner;
        relay.sink = sink;
    }

    public static synchronized void clear(Object owner) {
        for (WeakReference<FabricEventRelayV1> reference : entries) {
            FabricEventRelayV1 relay = reference.get();
            if (relay != null && relay.owner == owner) {
                relay.sink = null;
                relay.owner = null;
            }
        }
        entries.removeIf(reference -> reference.get() == null);
    }

    @Override
    public Object invoke(Object target, Method method, Object[] args) {
        // Object methods are answered here, using identity hash and identity equality on the proxy
        // itself.
        if (method.getDeclaringClass() == Object.class) {
            Object result;
            switch (method.getName()) {
                case "hashCode" -> result = System.identityHashCode(target);
                case "equals" -> result = target == args[0];
                case "toString" -> result = "Neutron " + sam.getName();
                default -> throw new AssertionError(method);
            }
            return result;
        }
        synchronized (FabricEventRelayV1.class) {
            // Any other method, and any callback after clear, returns null and does nothing else.
            // A failing sink is logged and never reaches the event's caller.
            if (sam.equals(method) && sink != null) {
                try {
                    sink.accept(args);
                } catch (Throwable failure) {
                    System.getLogger("neutron.fabric")
                            .log(System.Logger.Level.WARNING, sam.getName(), failure);
                }
            }
        }
        return null;
    }
}
