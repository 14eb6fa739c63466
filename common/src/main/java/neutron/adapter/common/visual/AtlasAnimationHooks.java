/*
 * Pauses texture animations for a chosen set of sprites by patching the game's per-sprite
 * animation tick and routing the pause decision through a relay class defined next to the bridge
 * class. The constructor resolves three accessors that lead from a ticker object to its animation
 * info, then to the owning sprite contents, then to the sprite name. It then finds or defines the
 * relay and prepares one PAUSE_ANIMATION patch on the tick method. pauseSprites publishes a
 * predicate to the relay under this instance's random token, and restore clears that predicate
 * before undoing the patch.
 */
package neutron.adapter.common.visual;

import java.io.IOException;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.port.AtlasAnimationAccess;

final class AtlasAnimationHooks implements AtlasAnimationAccess {
    static final String RELAY = "neutron/bridge/AtlasAnimationRelay";
    private static final String SPRITE = "net/minecraft/client/renderer/texture/SpriteContents";

    /**
     * The same value goes to the relay's bind calls and to the VisualInstallation.
     */
    private final long token = ThreadLocalRandom.current().nextLong();
    private final VisualInstallation installation;
    private final Method publish;
    private final MethodHandle animation;
    private final MethodHandle sprite;
    private final MethodHandle id;
    /**
     * Always replaced with a whole immutable copy and never mutated, so isPaused reads a complete
     * set through the volatile field.
     */
    private volatile Set<String> paused = Set.of();

    AtlasAnimationHooks(Host host, NameResolver names) throws ReflectiveOperationException, IOException {
        // Only release ids 1.20.1 and 1.21.4 use the Ticker type with tickAndUpload(II)V; every
        // other id falls through to AnimationState and tick()V.
        boolean immediate = host.releaseId().equals("1.20.1") || host.releaseId().equals("1.21.4");
        var ticker = SPRITE + (immediate ? "$Ticker" : "$AnimationState");
        var tick = ticker + (immediate ? "#tickAndUpload(II)V" : "#tick()V");
        var resourceId = host.releaseId().equals("1.20.1") || host.releaseId().equals("1.21.4")
                ? "ResourceLocation" : "Identifier";
        var bindings = new MemberBindings(host, names);
        // All three accessors are adapted to (Object)Object so that isPaused can call them with
        // invokeExact on untyped values.
        var unary = MethodType.methodType(Object.class, Object.class);
        animation = bindings.bind(ticker + "#animationInfo", MemberBindings.Kind.GET).asType(unary);
        // this$0 is the synthetic outer-instance field, so this reads the SpriteContents that
        // encloses the animated texture.
        sprite = bindings.bind(SPRITE + "$AnimatedTexture#this$0",
                MemberBindings.Kind.GET).asType(unary);
        id = bindings.bind(SPRITE + "#name()Lnet/minecraft/resources/"
                + resourceId + ";", MemberBindings.Kind.VIRTUAL).asType(unary);
        var classes = host.clientClass().getClassLoader();
        // Loaded without initialization from the client's loader; its class object is both the
        // lock and the lookup class used to define the relay.
        var anchor = Class.forName("neutron.bridge.Bridge", false, classes);
        Class<?> relay;
        // The relay lives next to the bridge class so patched game code can reach it.
        synchronized (anchor) {
            try {
                relay = Class.forName(RELAY.replace('/', '.'), false, classes);
            } catch (ClassNotFoundException absent) {
                try (var input = AtlasAnimationHooks.class.getResourceAsStream("/" + RELAY + ".class")) {
                    if (input == null) throw new IOException("Missing atlas animation relay", absent);
                    // defineClass on a private lookup in the anchor places the bytes in the
                    // anchor's package and loader, so RELAY must be in the neutron.bridge package.
                    relay = MethodHandles.privateLookupIn(anchor, MethodHandles.lookup()).defineClass(input.readAllBytes());
                }
            }
        }
        publish = relay.getMethod("bind", long.class, Predicate.class);
        installation = new VisualInstallation(host.instrumentation(), bindings, names, token, List.of(new VisualPatch(
                VisualSession.Feature.ATLAS_ANIMATION, tick, VisualPatch.Kind.PAUSE_ANIMATION, null, null, 0, 1)));
    }

    void install() throws UnmodifiableClassException { installation.install(); }
    /**
     * True while the installation reports no recorded failure.
     */
    boolean available() { return installation.failure == null; }

    @Override
    public void pauseSprites(Set<String> sprites) {
        // A null set or a null element makes Set.copyOf throw before anything is published; an
        // empty set publishes null instead of a predicate.
        paused = Set.copyOf(sprites);
        Predicate<Object> predicate = paused.isEmpty() ? null : this::isPaused;
        try {
            publish.invoke(null, token, predicate);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Atlas animation relay", failure);
        }
    }

    private boolean isPaused(Object ticker) {
        try {
            // The sprite's name must match an entry in the paused set exactly as its toString
            // text.
            var info = animation.invokeExact(ticker);
            var contents = sprite.invokeExact(info);
            var identifier = id.invokeExact(contents);
            return paused.contains(identifier.toString());
        } catch (Throwable failure) {
            // Errors other than LinkageError propagate, while any exception or linkage problem in
            // an accessor yields false, treating the sprite as not paused.
            if (failure instanceof Error error && !(error instanceof LinkageError)) throw error;
            return false;
        }
    }

    void restore() throws UnmodifiableClassException {
        // Clears the published predicate before the patched method is restored.
        pauseSprites(Set.of());
        installation.restore();
    }
}
