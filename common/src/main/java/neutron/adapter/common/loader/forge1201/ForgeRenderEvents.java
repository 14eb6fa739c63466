/*
 * Listens on Forge's game event bus for the drawing events of 1.20.1: RenderGuiEvent.Post for the
 * HUD and ScreenEvent.Render.Post for open screens, each only when its callback is given. Forge's
 * classes are reached by name in the game's loader and the listeners are plain Consumers added with
 * IEventBus.addListener; close unregisters every listener that install added.
 */
package neutron.adapter.common.loader.forge1201;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Forge render-event listeners for the HUD and screen drawing callbacks. */
public final class ForgeRenderEvents implements AutoCloseable {
    private static final String EVENTS = "net.minecraftforge.client.event.";
    private static final String BUS = "net.minecraftforge.eventbus.api.";

    @FunctionalInterface public interface Hud { void draw(Object graphics, float partialTick); }
    @FunctionalInterface
    public interface Screen { void draw(Object screen, Object graphics, int mouseX, int mouseY, float partialTick); }

    private final ClassLoader game;
    private final Hud hud;
    private final Screen screen;
    private final List<Consumer<Object>> listeners = new ArrayList<>();
    private Object bus;
    private Method unregister;

    /** Either callback may be null; its event is then not listened to. */
    public ForgeRenderEvents(ClassLoader game, Hud hud, Screen screen) {
        this.game = game;
        this.hud = hud;
        this.screen = screen;
    }

    public void install() throws ReflectiveOperationException {
        bus = Class.forName("net.minecraftforge.common.MinecraftForge", true, game).getField("EVENT_BUS").get(null);
        Class<?> api = Class.forName(BUS + "IEventBus", false, game);
        Class<?> priority = Class.forName(BUS + "EventPriority", false, game);
        Method add = api.getMethod("addListener", priority, boolean.class, Class.class, Consumer.class);
        unregister = api.getMethod("unregister", Object.class);
        Object normal = priority.getField("NORMAL").get(null);
        if (hud != null) {
            Class<?> post = Class.forName(EVENTS + "RenderGuiEvent$Post", false, game);
            Method graphics = post.getMethod("getGuiGraphics"), partial = post.getMethod("getPartialTick");
            listen(add, normal, post, event -> hud.draw(read(graphics, event), (float) read(partial, event)));
        }
        if (screen != null) {
            Class<?> post = Class.forName(EVENTS + "ScreenEvent$Render$Post", false, game);
            Method opened = post.getMethod("getScreen"), graphics = post.getMethod("getGuiGraphics");
            Method x = post.getMethod("getMouseX"), y = post.getMethod("getMouseY");
            Method partial = post.getMethod("getPartialTick");
            listen(add, normal, post, event -> screen.draw(read(opened, event), read(graphics, event),
                    (int) read(x, event), (int) read(y, event), (float) read(partial, event)));
        }
    }

    /** Added to the list before the bus, so close also covers a listener whose add failed halfway. */
    private void listen(Method add, Object priority, Class<?> event, Consumer<Object> listener)
            throws ReflectiveOperationException {
        listeners.add(listener);
        add.invoke(bus, priority, false, event, listener);
    }

    /** Calls a getter on an event, passing its unchecked failures on unchanged. */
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

    @Override public void close() throws ReflectiveOperationException {
        try {
            for (Consumer<Object> listener : listeners) unregister.invoke(bus, listener);
        } finally {
            listeners.clear();
        }
    }
}
