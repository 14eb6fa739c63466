/*
 * Attaches a custom layer to each player renderer and feeds it per-frame mesh snapshots. The
 * extraction hook runs after the game fills a player render state, samples meshes from the
 * SnapshotSource and stores them under that exact state object. The render hook runs before each
 * living-entity render and makes sure a player renderer carries exactly one live layer built
 * around the private draw method. When that layer draws, draw looks up the meshes stored for the
 * state it is given and hands them to BufferedWearables. Renderers, layers and states are all held
 * weakly, and once closed every entry point returns at once.
 */
package neutron.adapter.common.cosmetics.v2;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import neutron.adapter.common.cosmetics.capes.CapeEntry;
import neutron.spi.NameResolver;

/**
 * Draws cosmetics through the player renderer's own layer stack.
 *
 * <p>Snapshots are keyed weakly by the exact render state they were extracted for, so separate
 * render states of one player cannot overwrite each other. Installation is idempotent and closing
 * detaches every installed layer.
 */
public final class WearableLayer1214 implements AutoCloseable {

    /**
     * Hook symbol in owner#name(descriptor) form; the trailing I)V is the JVM descriptor tail for
     * an int parameter and a void return.
     */
    public static final String RENDER_ENTRY =
            "net/minecraft/client/renderer/entity/LivingEntityRenderer#render("
                    + Symbols.ref("net/minecraft/client/renderer/entity/state/LivingEntityRenderState")
                    + Symbols.ref("com/mojang/blaze3d/vertex/PoseStack")
                    + Symbols.ref("net/minecraft/client/renderer/MultiBufferSource") + "I)V";
    /**
     * Symbol of the player extraction method; registerHooks observes it after each call, so the
     * state is already filled when extracted reads it.
     */
    public static final String EXTRACT_RETURN =
            "net/minecraft/client/renderer/entity/player/PlayerRenderer#extractRenderState("
                    + Symbols.ref("net/minecraft/client/player/AbstractClientPlayer")
                    + Symbols.ref("net/minecraft/client/renderer/entity/state/PlayerRenderState") + "F)V";

    /** Receives the selected arguments of a hooked call. */
    @FunctionalInterface
    public interface Callback {
        void invoke(Object[] arguments) throws Throwable;
    }

    /** Declares hooks on game methods. */
    public interface HookTable {
        void observe(String symbol, boolean afterEach, List<Integer> arguments, Callback callback);
    }

    /** Supplies stable parsed geometry for a render frame. */
    @FunctionalInterface
    public interface SnapshotSource {
        List<WearableMesh> sample(Object player, Object state, float partialTick);
    }

    /**
     * Weak on both sides so a discarded renderer or layer can still be collected; entries left
     * behind are pruned in beforeRender.
     */
    private record Installed(WeakReference<Object> renderer, WeakReference<Object> layer) {}

    /**
     * Map key that matches render states by identity rather than equals; it is registered with
     * retiredStates so a collected state's key can be found and removed.
     */
    private static final class StateKey extends WeakReference<Object> {
        /**
         * Cached at construction so the key keeps its hash bucket after the referent is cleared,
         * which is what lets frames.remove find a retired key.
         */
        private final int hash;

        StateKey(Object state, ReferenceQueue<Object> queue) {
            super(Objects.requireNonNull(state), queue);
            hash = System.identityHashCode(state);
        }

        @Override
        public int hashCode() { return hash; }

        /**
         * Once its referent is cleared a key equals only itself, so removing a retired key never
         * removes a newer key for another state that shares the hash.
         */
        @Override
        public boolean equals(Object other) {
            Object value = get();
            return this == other || value != null && other instanceof StateKey key && value == key.get();
        }
    }

    private final List<Installed> installed = new ArrayList<>();
    /**
     * Receives the StateKeys of collected states; drained at the start of every extracted call.
     */
    private final ReferenceQueue<Object> retiredStates = new ReferenceQueue<>();
    /**
     * Meshes per render state; only non-empty lists are stored, so a missing entry simply means
     * nothing to draw.
     */
    private final HashMap<StateKey, List<WearableMesh>> frames = new HashMap<>();
    private final Class<?> playerRenderer;
    private final SnapshotSource source;
    private final MethodHandle constructor;
    private final MethodHandle addLayer;
    private final MethodHandle layers;
    private final MethodHandle spectator;
    private final MethodHandle invisible;
    private final MethodHandle draw;
    private final BufferedWearables target;
    private boolean closed;
    /**
     * Set by the first failed draw and cleared only by clearSnapshots; while set, draw returns at
     * once.
     */
    private boolean drawFailed;

    /**
     * Resolves every game type, field and method up front, so a missing symbol fails here rather
     * than in the middle of a frame.
     */
    public WearableLayer1214(NameResolver names, ClassLoader loader, SnapshotSource source) throws Throwable {
        this.source = Objects.requireNonNull(source);
        Symbols symbols = new Symbols(names, loader);
        playerRenderer = symbols.type(names.className(
                "net/minecraft/client/renderer/entity/player/PlayerRenderer"));
        addLayer = symbols.method(Symbols.ADD);
        layers = symbols.field("net/minecraft/client/renderer/entity/LivingEntityRenderer#layers");
        spectator = symbols.field(
                "net/minecraft/client/renderer/entity/state/PlayerRenderState#isSpectator");
        invisible = symbols.field(
                "net/minecraft/client/renderer/entity/state/EntityRenderState#isInvisible");
        target = new BufferedWearables(symbols);
        constructor = LayerClass.constructor(symbols);
        // The lookup is made inside this class, so it can reach the private draw; binding this
        // leaves a handle that takes draw's five arguments.
        draw = MethodHandles.lookup().findVirtual(
                WearableLayer1214.class, "draw", LayerClass.CALLBACK).bindTo(this);
    }

    public void registerHooks(HookTable hooks) {
        // Runs after each extraction with the player, the state and the partial tick, which
        // arrives boxed as a Float.
        hooks.observe(EXTRACT_RETURN, true, List.of(0, 1, 2),
                values -> extracted(values[0], values[1], (Float) values[2]));
        // Runs before each render; the single selected value is treated as the renderer.
        hooks.observe(RENDER_ENTRY, false, List.of(-1),
                values -> beforeRender(values[0]));
    }

    /** Installs the layer beneath a player renderer without adding duplicates. */
    public void beforeRender(Object renderer) throws Throwable {
        // Only player renderers get the layer, although every living renderer passes through this
        // hook.
        if (closed || !playerRenderer.isInstance(renderer)) return;
        // The loop either returns because this renderer still holds its layer or prunes entries:
        // those for this renderer whose layer is gone, and any whose renderer or layer was
        // collected. Entries for other live renderers are kept.
        Iterator<Installed> iterator = installed.iterator();
        while (iterator.hasNext()) {
            Installed current = iterator.next();
            Object owner = current.renderer.get(), layer = current.layer.get();
            // Checked by identity against the renderer's current layer list, because a recorded
            // entry alone does not prove the layer is still attached.
            if (owner == renderer && layer != null
                    && ((List<?>) layers.invoke(renderer)).stream().anyMatch(value -> value == layer))
                return;
            if (owner != renderer && owner != null && layer != null) continue;
            iterator.remove();
        }
        // Each install builds a fresh layer object from the renderer and the bound draw handle.
        Object layer = constructor.invoke(renderer, draw);
        // Recorded only when addLayer reports success, so a refused layer is tried again on the
        // next render.
        if ((boolean) addLayer.invoke(renderer, layer))
            installed.add(new Installed(new WeakReference<>(renderer), new WeakReference<>(layer)));
    }

    /** Stores this exact state's parsed snapshot or clears its predecessor when it is hidden. */
    public void extracted(Object player, Object state, float partialTick) throws Throwable {
        if (closed) return;
        // Drains collected states first, so frames does not keep entries for states the game has
        // discarded.
        for (Reference<?> stale = retiredStates.poll(); stale != null; stale = retiredStates.poll())
            frames.remove(stale);
        StateKey key = new StateKey(state, retiredStates);
        // Cleared before the visibility check, so a reused state for a player who is now hidden
        // cannot draw the previous frame's meshes.
        frames.remove(key);
        if ((boolean) spectator.invoke(state) || (boolean) invisible.invoke(state)) return;
        // List.copyOf freezes the sample and throws if the source returns null or null elements;
        // an empty sample leaves no entry.
        List<WearableMesh> meshes = List.copyOf(source.sample(player, state, partialTick));
        if (!meshes.isEmpty()) frames.put(key, meshes);
    }

    /**
     * Draws caller-supplied meshes directly, without the snapshot map; returns false once closed,
     * otherwise whatever BufferedWearables reports.
     */
    public boolean drawCape(CapeEntry.Invocation invocation, List<WearableMesh> meshes) throws Throwable {
        return !closed && target.draw(invocation.layer(), invocation.pose(),
                invocation.destination(), invocation.light(), meshes);
    }

    public boolean drawShield(Object layer, Object pose, Object buffer, int light,
                              List<WearableMesh> meshes) throws Throwable {
        return !closed && target.draw(layer, pose, buffer, light, meshes);
    }

    /**
     * Target of the bound handle that the installed layer calls; its state argument selects the
     * snapshot that extracted stored.
     */
    private void draw(Object layer, Object pose, Object buffer, int light, Object state)
            throws Throwable {
        if (closed || drawFailed) return;
        // Lookup-only key with no queue; it matches the stored key because equality is by state
        // identity.
        List<WearableMesh> meshes = frames.get(new StateKey(state, null));
        if (meshes == null) return;
        try {
            target.draw(layer, pose, buffer, light, meshes);
        } catch (Exception | LinkageError failure) {
            drawFailed = true;
            System.getLogger(WearableLayer1214.class.getName()).log(
                    System.Logger.Level.WARNING,
                    "Disabling wearable drawing until the next world or resource reload", failure);
        }
    }

    /**
     * Drops every snapshot and turns drawing back on after a failure.
     */
    public void clearSnapshots() {
        frames.clear();
        drawFailed = false;
    }

    @Override
    public void close() {
        // Set first, so hooks that arrive while layers are being detached do nothing.
        closed = true;
        frames.clear();
        Iterator<Installed> iterator = installed.iterator();
        while (iterator.hasNext()) {
            Installed current = iterator.next();
            Object renderer = current.renderer.get(), layer = current.layer.get();
            if (renderer != null && layer != null) {
                try {
                    ((List<?>) layers.invoke(renderer)).removeIf(value -> value == layer);
                } catch (RuntimeException | Error failure) {
                    throw failure;
                } catch (Throwable failure) {
                    throw new IllegalStateException("Could not detach the wearable layer", failure);
                }
            }
            iterator.remove();
        }
    }
}
