/*
 * Installs a generated render layer on avatar renderers and serves it per-state mesh snapshots in
 * the submit pipeline. A hook at the renderer's submit entry calls ensureInstalled. A hook at the
 * normal return of extraction calls extracted, which stores meshes from Outfits in StateSnapshots
 * keyed by the state. The generated layer calls back through the dispatch handle into draw, which
 * sends the stored meshes to SubmitGeometry. Methods that touch shared state synchronize on this
 * object, and failures go to the errors consumer instead of the caller, except in close.
 */
package neutron.adapter.common.cosmetics.v3;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import neutron.adapter.common.cosmetics.capes.CapeEntry;
import neutron.spi.NameResolver;

/** Draws runtime wearables through the avatar renderer's submit stack without state aliasing. */
public final class AvatarWearables implements AutoCloseable {
    @FunctionalInterface
    public interface Outfits { List<WearableMesh> extract(Object avatar, Object state, float frame); }
    private record Installed(WeakReference<Object> renderer, WeakReference<Object> layer) {}

    /** Receives the submit-entry and extraction-return hooks. */
    public interface Hooks {
        void atEntry(String symbol, Consumer<Object> action);
        void atNormalReturn(String symbol, Extraction action);
    }

    @FunctionalInterface
    public interface Extraction { void accept(Object avatar, Object state, float frame); }

    private final List<Installed> installed = new ArrayList<>();
    private final StateSnapshots<List<WearableMesh>> snapshots = new StateSnapshots<>();

    private final Constructor<?> constructor;
    private final MethodHandle layers, add, dispatch, invisible, spectator;
    private final Class<?> player, avatarRenderer;
    private final SubmitGeometry geometry;
    private final Outfits outfits;
    private final Consumer<Throwable> errors;
    private final String submitEntry;
    private boolean closed;

    public AvatarWearables(String release, NameResolver names, ClassLoader loader,
                           Outfits outfits, Consumer<Throwable> errors)
            throws ReflectiveOperationException {
        // Only the listed releases are accepted; the first one alone takes the pre26 path, which
        // changes the submit hook symbol and the SubmitGeometry setup.
        if (!Set.of("1.21.11", "26.1", "26.1.1", "26.1.2", "26.2", "26.3").contains(release))
            throw new IllegalArgumentException("Unsupported submit pipeline " + release);
        this.outfits = Objects.requireNonNull(outfits);
        this.errors = Objects.requireNonNull(errors);
        GameSymbols g = new GameSymbols(names, loader);

        boolean pre26 = release.equals("1.21.11");
        submitEntry = GameSymbols.submitHook(pre26);
        avatarRenderer = g.type(GameSymbols.RENDERER);
        player = g.type(GameSymbols.PLAYER);
        invisible = g.field(GameSymbols.STATE + "#isInvisible");
        spectator = g.field(GameSymbols.AVATAR + "#isSpectator");
        layers = g.field(GameSymbols.LIVING + "#layers");
        // addLayer is resolved by its full descriptor and returns a boolean.
        add = g.method(GameSymbols.LIVING + "#addLayer(" + GameSymbols.ref(GameSymbols.LAYER) + ")Z");

        geometry = new SubmitGeometry(g, pre26);
        // Constructor of a layer class built at runtime in the given loader; it is later called
        // with the renderer and dispatch.
        constructor = new GeneratedLayer(loader).create(g);
        // A null loader is enough because the descriptor names only Object and int; the handle
        // matches draw's private signature and is bound to this.
        dispatch = MethodHandles.lookup().findVirtual(AvatarWearables.class, "draw",
                MethodType.fromMethodDescriptorString(
                        "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;ILjava/lang/Object;)V", null))
                .bindTo(this);
    }

    public String submitEntrySymbol() { return submitEntry; }
    public String extractionReturnSymbol() { return GameSymbols.EXTRACT; }

    public void declareHooks(Hooks hooks) {
        hooks.atEntry(submitEntrySymbol(), this::ensureInstalled);
        hooks.atNormalReturn(extractionReturnSymbol(), this::extracted);
    }

    public synchronized void ensureInstalled(Object renderer) {
        if (closed || !avatarRenderer.isInstance(renderer)) return;
        // Reflection and layer failures are reported, not thrown, so the submit call carries on.
        try {
            // Returns when this renderer still lists its recorded layer; otherwise it drops
            // entries for this renderer and any entry whose renderer or layer was collected, then
            // attaches a new layer.
            for (var it = installed.iterator(); it.hasNext();) {
                var slot = it.next(); var previous = slot.renderer.get(); var existing = slot.layer.get();
                if (previous == renderer && existing != null
                        && ((List<?>) layers.invoke(renderer)).stream().anyMatch(candidate -> candidate == existing)) return;
                if (previous == renderer || previous == null || existing == null) it.remove();
            }
            var layer = constructor.newInstance(renderer, dispatch);
            // Kept only if addLayer returns true, so a refused layer is tried again on the next
            // submit.
            if ((boolean) add.invoke(renderer, layer))
                installed.add(new Installed(new WeakReference<>(renderer), new WeakReference<>(layer)));
        } catch (Throwable throwable) { report(throwable); }
    }

    public synchronized void extracted(Object avatar, Object state, float frame) {
        if (closed) return;
        // Removed before any check, so a state that is now invisible, spectating or not from a
        // player loses the previous frame's meshes.
        snapshots.remove(state);
        try {
            if (!player.isInstance(avatar) || (boolean) invisible.invoke(state)
                    || (boolean) spectator.invoke(state)) return;
            // Copied so the published list cannot change afterwards; empty results are never
            // published.
            List<WearableMesh> meshes = List.copyOf(outfits.extract(avatar, state, frame));
            if (!meshes.isEmpty()) snapshots.publish(state, meshes);
        } catch (Throwable throwable) { report(throwable); }
    }

    /**
     * Draws caller-supplied meshes; these take no lock and read no snapshot, checking only closed.
     */
    public boolean drawCape(CapeEntry.Invocation invocation, List<WearableMesh> meshes) throws Throwable {
        return !closed && geometry.draw(invocation.layer(), invocation.pose(),
                invocation.destination(), invocation.light(), meshes);
    }
    public boolean drawShield(Object layer, Object pose, Object destination, int light,
                              List<WearableMesh> meshes) throws Throwable {
        return !closed && geometry.draw(layer, pose, destination, light, meshes);
    }

    /**
     * Reached through dispatch from the generated layer. A failing draw is reported and drawing
     * stays on, so repeated failures reach errors on every call.
     */
    private synchronized void draw(Object layer, Object pose, Object destination, int light, Object state) {
        if (closed) return;
        List<WearableMesh> meshes = snapshots.get(state);
        try { if (meshes != null) geometry.draw(layer, pose, destination, light, meshes); }
        catch (Throwable throwable) { report(throwable); }
    }

    private void report(Throwable throwable) {
        // VirtualMachineError and ThreadDeath are rethrown so the consumer never swallows them.
        if (throwable instanceof VirtualMachineError fatal) throw fatal;
        if (throwable instanceof ThreadDeath death) throw death;
        errors.accept(throwable);
    }

    /**
     * Drops snapshots only; installed layers stay attached.
     */
    public synchronized void clearWorld() { snapshots.clear(); }

    @Override public synchronized void close() {
        // After this, every hook and every draw returns at once.
        closed = true; snapshots.clear();
        for (var it = installed.iterator(); it.hasNext();) {
            var slot = it.next(); var renderer = slot.renderer.get(); var layer = slot.layer.get();
            // Detaches by identity; a failure is reported and then thrown, which leaves the
            // remaining entries in installed.
            if (renderer != null && layer != null) try { ((List<?>) layers.invoke(renderer)).removeIf(candidate -> candidate == layer); }
            catch (Throwable throwable) { report(throwable); throw new IllegalStateException("Could not remove wearable layer", throwable); }
            it.remove();
        }
    }
}
