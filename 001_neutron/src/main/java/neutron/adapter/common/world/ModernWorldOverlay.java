/*
 * The shared world overlay of the 1.20.1 and 1.21.4 adapters. Backends (markers, TNT labels,
 * entity boxes, the height plane) hand it whole layers of deferred drawing commands under a key,
 * each recorded for one world; replace swaps a layer, clear drops it. hook returns the HookSpec on
 * DebugRenderer.render: on every call it first runs the given callback, then draws each layer
 * whose world is the current level through a BufferedOverlay frame for that call. 1.20.1 uses the
 * old vertex API, later releases the new one.
 */
package neutron.adapter.common.world;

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
    private final BufferedOverlay buffered;
    /** Null when the running game has no debug quad render type. */
    private final QuadBindings quads;
    /** Guarded by itself; layers are drawn in the order they were first added. */
    private final Map<String, Layer> layers = new LinkedHashMap<>();

    public ModernWorldOverlay(String release, MemberBindings bindings, Supplier<?> level) {
        this.level = level;
        this.oldVertices = release.equals("1.20.1");
        this.buffered = new BufferedOverlay(bindings, oldVertices);
        QuadBindings fill = null;
        try {
            fill = new QuadBindings(bindings, true);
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
     * captured. before runs ahead of the layers on every call.
     */
    public HookSpec hook(Runnable before) {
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
