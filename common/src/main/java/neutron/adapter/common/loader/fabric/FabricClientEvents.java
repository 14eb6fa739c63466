/*
 * Registers HUD and screen drawing callbacks against whichever Fabric API shapes the given release
 * exposes. Every class is looked up by name in the game's loader, and each callback goes to
 * FabricRelay together with an owner token. The constructor pins the session to the client thread,
 * and every later public call checks that thread; close marks the session closed and passes both
 * tokens to the relay's clear. Release strings pick the shapes: 1.20.1 and 1.21.4 use
 * HudRenderCallback, later releases use HudElementRegistry, and 26.x releases use the
 * extract-named variants and GuiGraphicsExtractor. The hud and screens flags let each install run
 * at most once and feed handles and vanillaFallbacks.
 */
package neutron.adapter.common.loader.fabric;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.events.HookSpec;
import neutron.spi.ClientThread;
import neutron.spi.NameResolver;

/** Registers Fabric HUD and screen callbacks and detaches them by their owner tokens. */
public final class FabricClientEvents implements AutoCloseable {
    private static final String RENDER = "net.fabricmc.fabric.api.client.rendering.v1.";
    private static final String SCREENS = "net.fabricmc.fabric.api.client.screen.v1.ScreenEvents";
    private static final String CLIENT = "net/minecraft/client/";
    private static final String ID = "net/minecraft/resources/Identifier";

    @FunctionalInterface public interface Hud { void draw(Object graphics, Object ticks); }
    @FunctionalInterface
    public interface Screen { void draw(Object screen, Object graphics, int mouseX, int mouseY, float delta); }

    // Owner tokens let the relay detach each group of callbacks.
    private final Object hudToken = new Object();
    private final Object screenToken = new Object();
    private final String release;
    private final ClassLoader game;
    private final MemberBindings members;
    private final FabricRelay relay;
    private final Thread clientThread;
    private boolean hud;
    private boolean screens;
    private boolean closed;

    public FabricClientEvents(String release, Class<?> client, NameResolver names, ClientThread thread)
            throws IOException, ReflectiveOperationException {
        // Checked first so that clientThread, captured below, is the thread every later
        // checkThread call compares against.
        if (!thread.isCurrent()) {
            throw new IllegalStateException("Open Fabric events on the client thread");
        }
        // Only these exact strings pass, so a release such as 1.21.5 fails before any class
        // lookup; a null release makes the immutable set's contains throw NullPointerException.
        if (!Set.of("1.20.1", "1.21.4", "1.21.11", "26.1", "26.1.1", "26.1.2", "26.2", "26.3")
                .contains(release)) {
            throw new IllegalArgumentException("Unsupported Fabric API release " + release);
        }
        this.release = release;
        game = client.getClassLoader();
        members = new MemberBindings(release, game, names);
        relay = new FabricRelay(game);
        clientThread = Thread.currentThread();
    }

    /**
     * Legacy releases probe for HudRenderCallback and others for HudElementRegistry; the class is
     * loaded without being initialized, so no API code runs yet.
     */
    public boolean hudApiPresent() {
        return present(RENDER + (legacyHud() ? "HudRenderCallback" : "hud.HudElementRegistry"));
    }

    public boolean screenApiPresent() {
        return present(SCREENS);
    }

    private boolean present(String name) {
        checkOpen();
        try {
            api(name);
            return true;
        } catch (ClassNotFoundException absent) {
            return false;
        }
    }

    public void installHud(Hud callback) throws ReflectiveOperationException {
        installHud(this::hudIdentifier, callback);
    }

    /**
     * Builds the default element id by binding Identifier.fromNamespaceAndPath as a static handle
     * through MemberBindings and calling it with "neutron" and "hud". Runtime exceptions and
     * errors pass through unchanged; any other Throwable is wrapped with the symbol text.
     */
    private Object hudIdentifier() {
        String symbol = ID + "#fromNamespaceAndPath(Ljava/lang/String;Ljava/lang/String;)L"
                + ID + ";";
        MethodHandle factory = members.bind(symbol, MemberBindings.Kind.STATIC);
        try {
            return (Object) factory.invoke("neutron", "hud");
        } catch (RuntimeException | Error failure) {
            throw failure;
        } catch (Throwable failure) {
            throw new IllegalStateException(symbol, failure);
        }
    }

    /**
     * The identifier supplier is called only inside the register consumer handed to the relay, not
     * here, and a null id fails there. The hud flag is set only after registration returns, so a
     * failed attempt can be retried.
     */
    public void installHud(Supplier<?> identifier, Hud callback) throws ReflectiveOperationException {
        checkOpen();
        Objects.requireNonNull(callback);
        if (hud) return;
        // The relay's argument array holds the SAM's arguments in order: index 0 is the graphics
        // object and index 1 is the tick value.
        Consumer<Object[]> sink = args -> callback.draw(args[0], args[1]);
        // 1.20.1 passes a raw float tick delta; every other supported release passes a
        // DeltaTracker, resolved by name through MemberBindings.
        Class<?> ticks = release.equals("1.20.1") ? float.class
                : members.type(CLIENT + "DeltaTracker");
        // Example: 1.21.4 takes this branch and listens on HudRenderCallback.EVENT through
        // onHudRender(GuiGraphics, DeltaTracker). 26.1 takes the else branch and implements
        // HudElement.extractRenderState(GuiGraphicsExtractor, DeltaTracker).
        if (legacyHud()) {
            Class<?> api = api(RENDER + "HudRenderCallback");
            Method sam = sam(api, "onHudRender", graphics(), ticks);
            EventBus bus = new EventBus();
            bus.bind(bus.event(api, "EVENT"), sam, hudToken, sink);
        } else {
            Class<?> registry = api(RENDER + "hud.HudElementRegistry");
            Class<?> element = api(RENDER + "hud.HudElement");
            Method sam = sam(element, extracted() ? "extractRenderState" : "render", graphics(), ticks);
            Class<?> idType = members.type(ID);
            // HudElementRegistry.addLast(Identifier, HudElement) must be static and return void,
            // or staticMethod rejects it.
            Method add = staticMethod(registry, "addLast", void.class, idType, element);
            // The registry class takes the event position, and the register consumer calls addLast
            // with the id and the relay-supplied proxy instead of Event.register.
            relay.bind(registry, sam, hudToken, sink, proxy -> FabricRelay.invoke(
                    add, null, idType.cast(Objects.requireNonNull(identifier.get())), proxy));
        }
        hud = true;
    }

    /**
     * currentScreen may return null when no screen is open. AFTER_INIT is registered first so that
     * screens opened later get bound, and only then is the already-open screen bound.
     */
    public void installScreens(Supplier<?> currentScreen, Screen callback)
            throws ReflectiveOperationException {
        checkOpen();
        Objects.requireNonNull(callback);
        if (screens) return;
        Class<?> api = api(SCREENS);
        Class<?> screen = members.type(CLIENT + "gui/screens/Screen");
        // afterInit receives the Minecraft client, the screen and two ints, so in the relay's
        // array args[1] is the screen that was just initialized.
        Method init = sam(api(SCREENS + "$AfterInit"), "afterInit",
                members.type(CLIENT + "Minecraft"), screen, int.class, int.class);
        // One name serves both the static per-screen event getter on ScreenEvents and the SAM on
        // its listener interface: afterRender before 26, afterExtract for 26.x.
        String after = screenRoute();
        Method render = sam(api(SCREENS + (extracted() ? "$AfterExtract" : "$AfterRender")), after,
                screen, graphics(), int.class, int.class, float.class);
        EventBus bus = new EventBus();
        // The getter must be static, take a Screen and return exactly the Fabric Event type.
        Method perScreen = staticMethod(api, after, bus.type, screen);
        // The relay passes primitive arguments boxed, so the two ints and the float arrive as
        // Integer and Float and are unboxed here.
        Consumer<Object[]> draw = args -> callback.draw(args[0], args[1],
                (Integer) args[2], (Integer) args[3], (Float) args[4]);
        // Runs once for each initialized screen and once for the open one. Each run fetches that
        // screen's own event and registers a render callback under the shared screenToken.
        Consumer<Object> bind = opened -> {
            Object event = FabricRelay.invoke(perScreen, null, opened);
            bus.bind(event, render, screenToken, draw);
        };
        try {
            bus.bind(bus.event(api, "AFTER_INIT"), init, screenToken, args -> bind.accept(args[1]));
            // AFTER_INIT does not fire for a screen that is already open, so bind it directly.
            Object open = currentScreen.get();
            // currentScreen runs caller code, so the session is checked again for being open and
            // on the client thread before the open screen is bound.
            checkOpen();
            if (open != null) bind.accept(open);
            screens = true;
        } catch (RuntimeException | Error failure) {
            // Passes screenToken to relay.clear so that listeners bound before the failure go with
            // it; screens stays false and a later call can try again.
            relay.clear(screenToken);
            throw failure;
        }
    }

    /** Events not handled by the Fabric API stay on the common hook path. */
    public List<HookSpec> vanillaFallbacks(List<HookSpec> candidates) {
        checkOpen();
        return candidates.stream().filter(spec -> !handles(spec.id())).toList();
    }

    /**
     * This method checks only the thread, so after close it answers false instead of throwing.
     */
    public boolean handles(String event) {
        checkThread();
        return !closed && (hud && "hud".equals(event) || screens && "screen".equals(event));
    }

    /**
     * Field initializers run before the constructor body, so a missing Event class or register
     * method fails construction with the reflective exception.
     */
    private final class EventBus {
        final Class<?> type = api("net.fabricmc.fabric.api.event.Event");
        final Method register = type.getMethod("register", Object.class);

        /**
         * register must be an instance method returning void.
         */
        EventBus() throws ReflectiveOperationException {
            if (register.getReturnType() != void.class
                    || Modifier.isStatic(register.getModifiers())) {
                throw new NoSuchMethodException("Event.register(Object)V");
            }
        }

        /**
         * Reads a public static field, such as EVENT or AFTER_INIT, whose declared type is exactly
         * Event and not a subtype.
         */
        Object event(Class<?> owner, String name) throws ReflectiveOperationException {
            Field field = owner.getField(name);
            if (field.getType() != type || !Modifier.isStatic(field.getModifiers())) {
                throw new NoSuchFieldException(owner + "." + name);
            }
            return field.get(null);
        }

        /**
         * The register consumer calls Event.register on this event with the proxy the relay
         * provides.
         */
        void bind(Object event, Method sam, Object token, Consumer<Object[]> sink) {
            Object bus = type.cast(Objects.requireNonNull(event));
            relay.bind(bus, sam, token, sink, proxy -> FabricRelay.invoke(register, bus, proxy));
        }
    }

    private boolean legacyHud() {
        return release.equals("1.20.1") || release.equals("1.21.4");
    }

    String hudRoute() {
        return legacyHud() ? "HudRenderCallback" : "HudElement";
    }

    String screenRoute() {
        return extracted() ? "afterExtract" : "afterRender";
    }

    private boolean extracted() {
        return release.startsWith("26.");
    }

    private Class<?> graphics() {
        return members.type(CLIENT + "gui/"
                + (extracted() ? "GuiGraphicsExtractor" : "GuiGraphics"));
    }

    /**
     * The class is loaded without being initialized, so presence probes run no static
     * initializers.
     */
    private Class<?> api(String name) throws ClassNotFoundException {
        return Class.forName(name, false, game);
    }

    /**
     * getMethod also finds inherited public methods; the return type must match exactly and the
     * method must be static.
     */
    private static Method staticMethod(Class<?> owner, String name, Class<?> result,
                                       Class<?>... parameters)
            throws NoSuchMethodException {
        Method method = owner.getMethod(name, parameters);
        if (method.getReturnType() != result || !Modifier.isStatic(method.getModifiers())) {
            throw new NoSuchMethodException(owner + "." + name);
        }
        return method;
    }

    private static Method sam(Class<?> owner, String name, Class<?>... parameters)
            throws NoSuchMethodException {
        // getDeclaredMethod requires the callback to be declared on the interface itself, not
        // inherited.
        Method method = owner.getDeclaredMethod(name, parameters);
        if (!owner.isInterface() || method.getReturnType() != void.class
                || !Modifier.isAbstract(method.getModifiers())) {
            throw new NoSuchMethodException(owner + "." + name);
        }
        // The relay registers a single implementation; any additional SAM is unverified.
        for (Method other : owner.getMethods()) {
            // getMethods includes abstract methods inherited from superinterfaces, so those reject
            // the interface too; default methods are not abstract and pass.
            if (!other.equals(method) && Modifier.isAbstract(other.getModifiers())) {
                throw new NoSuchMethodException("Unexpected callback in " + owner + ": " + other);
            }
        }
        return method;
    }

    private void checkThread() {
        if (Thread.currentThread() != clientThread) {
            throw new IllegalStateException("Fabric events require the client thread");
        }
    }

    private void checkOpen() {
        checkThread();
        if (closed) throw new IllegalStateException("Fabric event session closed");
    }

    @Override public void close() {
        checkThread();
        // closed is set before the tokens are cleared. Both tokens are cleared whether or not
        // their install ran.
        closed = true;
        relay.clear(hudToken);
        relay.clear(screenToken);
    }
}
