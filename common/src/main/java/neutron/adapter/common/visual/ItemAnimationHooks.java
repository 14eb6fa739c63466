/*
 * Pauses the clock and compass item animations by passing their sampled angles through a relay
 * class defined in the game's class loader. The constructor finds or defines the relay beside the
 * bridge class, reflects its static bind method, and prepares a VisualInstallation with one
 * ITEM_ANGLE patch per item for the running release. Once installed, pauseItems publishes a filter
 * on channel 0 (clock) or 1 (compass), tagged with a random token; a null filter lets samples pass
 * unchanged. restore clears both filters before undoing the patches.
 */
package neutron.adapter.common.visual;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiFunction;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.port.ItemAnimationAccess;

final class ItemAnimationHooks implements ItemAnimationAccess {
    /**
     * Binary name in slash form: it is turned into dot form for Class.forName and into "/...class"
     * to read the relay's bytes as a resource.
     */
    static final String RELAY = "neutron/bridge/ItemAnimationRelay";

    private static final String ITEM = "net/minecraft/client/renderer/item/";
    private static final String STACK = "Lnet/minecraft/world/item/ItemStack;";
    private static final String LEVEL = "Lnet/minecraft/client/multiplayer/ClientLevel;";
    private static final String ENTITY = "Lnet/minecraft/world/entity/";

    /**
     * The same random token is handed to the installation and to every relay bind call.
     */
    private final long token = ThreadLocalRandom.current().nextLong();
    private final VisualInstallation installation;
    private final Method publish;
    /**
     * Last published pause state per channel; both start false, matching no filter bound.
     */
    private boolean clockPaused;
    private boolean compassPaused;

    ItemAnimationHooks(Host host, NameResolver names)
            throws ReflectiveOperationException, IOException {
        ClassLoader loader = host.clientClass().getClassLoader();
        Class<?> anchor = Class.forName("neutron.bridge.Bridge", false, loader);
        Class<?> relay;
        // Define the relay next to the bridge class unless it is already loaded there.
        synchronized (anchor) {
            try {
                relay = Class.forName(RELAY.replace('/', '.'), false, loader);
            } catch (ClassNotFoundException absent) {
                try (InputStream input = ItemAnimationHooks.class.getResourceAsStream(
                        "/" + RELAY + ".class")) {
                    if (input == null)
                        throw new java.io.IOException("Missing item animation relay", absent);
                    // A private lookup in the bridge class defines the relay in that class's
                    // loader and package, so the relay must share its package.
                    relay = MethodHandles.privateLookupIn(anchor, MethodHandles.lookup())
                            .defineClass(input.readAllBytes());
                }
            }
        }
        publish = relay.getMethod("bind", long.class, int.class,
                java.util.function.BiFunction.class);
        installation = new VisualInstallation(host.instrumentation(),
                new MemberBindings(host, names), names, token, patches(host.releaseId()));
    }

    /**
     * Example: for "1.20.1" the clock target is ItemProperties$1#unclampedCall with (ItemStack,
     * ClientLevel, LivingEntity, int) and count 3; for "1.21.4" it is
     * properties/numeric/Time#calculate with (ItemStack, ClientLevel, int, Entity) and count 1;
     * later releases use ItemOwner in place of the entity type.
     */
    private static List<VisualPatch> patches(String release) {
        boolean legacyProperties = release.equals("1.20.1");
        boolean livingOwner = legacyProperties || release.equals("1.21.4");
        String compassArgs = "(" + STACK + LEVEL + ENTITY
                + (livingOwner ? "LivingEntity" : "ItemOwner")
                + ";I)F";
        String clockArgs = "(" + STACK + LEVEL + "I" + ENTITY
                + (livingOwner ? "Entity" : "ItemOwner")
                + ";)F";
        String clock = legacyProperties
                ? "ItemProperties$1#unclampedCall" + compassArgs
                : "properties/numeric/Time#calculate" + clockArgs;
        String compass = legacyProperties
                ? "CompassItemPropertyFunction#unclampedCall" + compassArgs
                : "properties/numeric/CompassAngle#get" + compassArgs;
        int returns = legacyProperties ? 3 : 1;
        return List.of(
                patch(clock, 0, returns),
                patch(compass, 1, returns));
    }

    /**
     * The channel must match the one pauseItems binds: 0 for the clock, 1 for the compass.
     */
    private static VisualPatch patch(String method, int channel, int count) {
        return new VisualPatch(VisualSession.Feature.ATLAS_ANIMATION,
                ITEM + method, VisualPatch.Kind.ITEM_ANGLE, null, null, channel, count);
    }

    void install() throws UnmodifiableClassException { installation.install(); }

    @Override public void pauseItems(boolean clock, boolean compass) {
        if (clockPaused != clock) {
            // The flag changes only after bind returns, so if the relay call throws, the next
            // pauseItems call tries again.
            bind(0, clock);
            clockPaused = clock;
        }
        if (compassPaused != compass) {
            bind(1, compass);
            compassPaused = compass;
        }
    }

    private void bind(int channel, boolean paused) {
        java.util.function.BiFunction<Object, Float, Float> filter = null;
        if (paused) {
            // Each model keeps the first angle sampled after pausing.
            Map<Object, Float> angles = Collections.synchronizedMap(new WeakHashMap<>());
            // Example: the first sample 0.25 for a model is stored, and later samples such as 0.5
            // still return 0.25.
            filter = (model, sample) -> angles.computeIfAbsent(model, unused -> sample);
        }
        // bind is static, so the receiver is null; a null filter unbinds the channel.
        try { publish.invoke(null, token, channel, filter); }
        catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Item animation relay", failure);
        }
    }

    void restore() throws UnmodifiableClassException {
        // Filters are unbound while the patches are still installed, then the patches are removed.
        pauseItems(false, false);
        installation.restore();
    }
}
