/*
 * The shared world overlay of the modern adapters. Backends (markers, TNT labels, entity boxes,
 * the height plane) hand it whole layers of deferred drawing commands under a key, each recorded
 * for one world; replace swaps a layer, clear drops it. On 1.20.1 and 1.21.4 hook returns the
 * HookSpec on DebugRenderer.render: on every call it first runs the given callback, then draws each
 * layer whose world is the current level through a BufferedOverlay frame for that call (1.20.1 the
 * old vertex API, 1.21.4 the new one). Later releases draw through the gizmo API instead: the hook
 * sits on GameRenderer.renderLevel, opens the level renderer's per-frame gizmo collection, draws
 * the layers through GizmoOverlay and closes the collection again.
 */
package neutron.adapter.common.world;

import java.lang.invoke.MethodHandle;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.events.HookSpec;
import neutron.core.portable.features.s2z.HeightPlane;
import neutron.spi.port.WorldOverlay;

/** Keyed layers of world-space drawing, drawn from the debug renderer. */
public final class ModernWorldOverlay implements WorldOverlay, HeightPlane {
    static final String EVENT = "worldOverlay";

    /** One deferred drawing step, run with the frame of the call that draws it. */
    @FunctionalInterface
    interface Command {
        void draw(OverlayFrame frame) throws Throwable;
    }

    private record Layer(WeakReference<Object> world, List<Command> commands) {}

    private final Supplier<?> level;
    private final boolean oldVertices;
    /** Null after 1.21.4, where gizmos draws instead. */
    private final BufferedOverlay buffered;
    /** Null on 1.20.1 and 1.21.4; the level renderer whose collection it opens comes from client. */
    private final GizmoOverlay gizmos;
    private final MethodHandle client, levelRenderer;
    /** Null when the running game has no debug quad render type. */
    private final QuadBindings quads;
    /** Guarded by itself; layers are drawn in the order they were first added. */
    private final Map<String, Layer> layers = new LinkedHashMap<>();

    public ModernWorldOverlay(String release, MemberBindings bindings, Supplier<?> level) {
        this.level = level;
        this.oldVertices = release.equals("1.20.1");
        boolean buffer = oldVertices || release.equals("1.21.4");
        this.buffered = buffer ? new BufferedOverlay(bindings, oldVertices) : null;
        this.gizmos = buffer ? null : new GizmoOverlay(bindings, release);
        this.client = buffer ? null : bindings.bind("net/minecraft/client/Minecraft#getInstance()"
                + "Lnet/minecraft/client/Minecraft;", MemberBindings.Kind.STATIC);
        this.levelRenderer = buffer ? null : bindings.bind("net/minecraft/client/Minecraft#levelRenderer",
                MemberBindings.Kind.GET);
        QuadBindings fill = null;
        try {
            fill = new QuadBindings(bindings, buffer);
        } catch (RuntimeException unavailable) {
            // Without quads the overlay still draws lines, boxes and text.
        }
        this.quads = fill;
    }

    /** True when filled quads can be drawn, which the height plane needs. */
    public boolean supportsHeightPlane() {
        return quads != null;
    }

    /** Replaces the layer with commands recorded for world; a null world draws nothing. */
    void replace(String layer, Object world, List<Command> commands) {
        synchronized (layers) {
            layers.put(layer, new Layer(new WeakReference<>(world), List.copyOf(commands)));
        }
    }

    void clear(String layer) {
        synchronized (layers) {
            layers.remove(layer);
        }
    }

    /** Drops every layer while the HUD is hidden, so nothing overlays the world then. */
    @Override
    public void clearHiddenHudLayers(BooleanSupplier hidden) {
        if (!hidden.getAsBoolean()) return;
        synchronized (layers) {
            layers.clear();
        }
    }

    /** Drops every layer. */
    public void close() {
        synchronized (layers) {
            layers.clear();
        }
    }

    /**
     * The DebugRenderer.render hook. The callback receives the PoseStack, the buffer source and
     * the camera x, y and z; the new vertex API has a Frustum between the first two, which is not
     * captured. With gizmos the hook is on GameRenderer.renderLevel and captures nothing. before
     * runs ahead of the layers on every call.
     */
    public HookSpec hook(Runnable before) {
        if (gizmos != null) {
            return new HookSpec(EVENT, "net/minecraft/client/renderer/GameRenderer"
                    + "#renderLevel(Lnet/minecraft/client/DeltaTracker;)V", HookSpec.Site.ENTRY, 1, List.of(),
                    false, (events, args) -> {
                        before.run();
                        try (AutoCloseable collection = gizmos.collect(
                                MemberBindings.call(levelRenderer, MemberBindings.call(client)))) {
                            draw(gizmos);
                        } catch (RuntimeException | Error failure) {
                            throw failure;
                        } catch (Throwable failure) {
                            throw new IllegalStateException("World overlay drawing failed", failure);
                        }
                    });
        }
        List<Integer> inputs = oldVertices ? List.of(0, 1, 2, 3, 4) : List.of(0, 2, 3, 4, 5);
        return new HookSpec(EVENT, buffered.hookSymbol(), HookSpec.Site.ENTRY, 1, inputs, false,
                (events, args) -> {
                    before.run();
                    draw(buffered.frame(args));
                });
    }

    private void draw(OverlayFrame frame) {
        Object world = level.get();
        if (world == null) return;
        List<Layer> current;
        synchronized (layers) {
            current = new ArrayList<>(layers.values());
        }
        for (Layer layer : current) {
            if (layer.world.get() != world) continue;
            for (Command command : layer.commands) {
                try {
                    command.draw(frame);
                } catch (RuntimeException | Error failure) {
                    throw failure;
                } catch (Throwable failure) {
                    throw new IllegalStateException("World overlay drawing failed", failure);
                }
            }
        }
    }
}
