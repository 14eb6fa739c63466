/*
 * Installs session hooks for Forge and NeoForge 1.21.4 around a delegate installer. The hud and
 * screen callbacks, when given, are driven from NeoForge's RenderGuiEvent.Post and
 * ScreenEvent.Render.Post on its game bus, and make "hud" and "screen" active; without them
 * everything is the delegate's. install needs a restore between calls, because the registered
 * listeners are kept in a field.
 */
package neutron.adapter.common.loader.neoforge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import neutron.spi.HookInstaller;
import neutron.spi.Host;
import neutron.spi.SessionEvents;

/** Routes the HUD and screen drawing through NeoForge's render events and the rest to a delegate. */
public final class RenderEventHooks implements HookInstaller {
    private static final String EVENTS = "net.neoforged.neoforge.client.event.";
    private static final String BUS = "net.neoforged.bus.api.";

    @FunctionalInterface public interface Hud { void draw(SessionEvents events, Object graphics, Object tracker); }
    @FunctionalInterface
    public interface Screen {
        void draw(SessionEvents events, Object screen, Object graphics, int mouseX, int mouseY, float partialTick);
    }

    private final Host host;
    private final HookInstaller delegate;
    private final Hud hud;
    private final Screen screen;
    private List<Consumer<Object>> listeners;
    private Object bus;
    private Method unregister;
    private volatile boolean installed;
    private boolean reportedFailure;

    /** Either callback may be null; its event is then left to the delegate. */
    public RenderEventHooks(Host host, HookInstaller delegate, Hud hud, Screen screen) {
        this.host = host;
        this.delegate = delegate;
        this.hud = hud;
        this.screen = screen;
    }

    @Override
    public void install(SessionEvents events) throws Exception {
        if (listeners != null) throw new IllegalStateException("Restore previous NeoForge hooks first");
        listeners = new ArrayList<>();
        // Callback failures are logged once per install, so one that throws every frame does not
        // flood the log.
        reportedFailure = false;
        try {
            delegate.install(events);
            if (hud != null || screen != null) listen(events);
            installed = true;
        } catch (Exception | Error failure) {
            try {
                restore();
            } catch (Exception | Error cleanup) {
                if (cleanup != failure) failure.addSuppressed(cleanup);
            }
            throw failure;
        }
    }

    private void listen(SessionEvents events) throws ReflectiveOperationException {
        ClassLoader game = host.clientClass().getClassLoader();
        bus = Class.forName("net.neoforged.neoforge.common.NeoForge", true, game).getField("EVENT_BUS").get(null);
        Class<?> api = Class.forName(BUS + "IEventBus", false, game);
        Class<?> priority = Class.forName(BUS + "EventPriority", false, game);
        Method add = api.getMethod("addListener", priority, boolean.class, Class.class, Consumer.class);
        unregister = api.getMethod("unregister", Object.class);
        Object normal = priority.getField("NORMAL").get(null);
        if (hud != null) {
            Class<?> post = Class.forName(EVENTS + "RenderGuiEvent$Post", false, game);
            Method graphics = post.getMethod("getGuiGraphics"), partial = post.getMethod("getPartialTick");
            listen(add, normal, post, event -> hud.draw(events, read(graphics, event), read(partial, event)));
        }
        if (screen != null) {
            Class<?> post = Class.forName(EVENTS + "ScreenEvent$Render$Post", false, game);
            Method opened = post.getMethod("getScreen"), graphics = post.getMethod("getGuiGraphics");
            Method x = post.getMethod("getMouseX"), y = post.getMethod("getMouseY");
            Method partial = post.getMethod("getPartialTick");
            listen(add, normal, post, event -> screen.draw(events, read(opened, event), read(graphics, event),
                    (int) read(x, event), (int) read(y, event), (float) read(partial, event)));
        }
    }

    /** The listener is kept before it is added, so restore also covers an add that failed halfway. */
    private void listen(Method add, Object priority, Class<?> event, Consumer<Object> body)
            throws ReflectiveOperationException {
        Consumer<Object> listener = value -> {
            try {
                body.accept(value);
            } catch (RuntimeException | LinkageError failure) {
                if (!reportedFailure) {
                    reportedFailure = true;
                    host.log("NeoForge render callback failed", failure);
                }
            }
        };
        listeners.add(listener);
        add.invoke(bus, priority, false, event, listener);
    }

    private static Object read(Method getter, Object event) {
        try {
            return getter.invoke(event);
        } catch (InvocationTargetException failure) {
            if (failure.getCause() instanceof RuntimeException unchecked) throw unchecked;
            if (failure.getCause() instanceof Error error) throw error;
            throw new IllegalStateException(failure.getCause());
        } catch (IllegalAccessException inaccessible) {
            throw new IllegalStateException(inaccessible);
        }
    }

    @Override
    public boolean active(String id) {
        return installed && (hud != null && "hud".equals(id) || screen != null && "screen".equals(id)
                || delegate.active(id));
    }

    @Override
    public String unavailableReason(String id) {
        return active(id) ? null : delegate.unavailableReason(id);
    }

    @Override
    public void restore() throws Exception {
        installed = false;
        try {
            if (listeners != null) for (Consumer<Object> listener : listeners) unregister.invoke(bus, listener);
        } finally {
            listeners = null;
            delegate.restore();
        }
    }
}
