/*
 * Hands out one UiCanvas per frame, built from the submission the strategy function returns for
 * that frame, the shared UiResources and any resolved game text. Callers must alternate begin and
 * end with the same canvas. invalidateResources and close drop wearable, pack and UI resources,
 * and close also finishes an open canvas and blocks every later begin.
 */
package neutron.adapter.common.draw;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import neutron.adapter.common.cosmetics.WearableRuntime;
import neutron.adapter.common.pack.PackAssets;
import neutron.core.render.TextureStore;
import neutron.core.render.UiCanvas;
import neutron.core.render.UiResources;
import neutron.core.render.UiSubmission;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameText;
import neutron.spi.RenderBackend;

public final class ModernRenderBackend implements RenderBackend {
    /**
     * Must return a non-null submission for every frame, or begin throws NullPointerException and
     * no canvas becomes active.
     */
    private final Function<Frame, UiSubmission> strategies;
    private final UiResources resources;
    private final PackAssets packAssets;
    private UiCanvas active;
    private boolean invalidating;
    private boolean closed;
    /**
     * Consumed at most once: textFamily calls it on the first switch to the "Minecraft" family and
     * then drops it, so later switches keep the first resolved game text.
     */
    private Supplier<GameText> resolveGameText;
    private GameText gameText;
    private WearableRuntime wearables;

    /** Binds the shared wearable runtime for pack refresh and disposal. */
    public void bindWearables(WearableRuntime runtime) {
        this.wearables = runtime;
    }

    public ModernRenderBackend(ClassLoader assets, TextureStore textures, Function<Frame, UiSubmission> strategies) {
            this(assets, textures, strategies, null);
        }

    public ModernRenderBackend(ClassLoader assets, TextureStore textures, Function<Frame, UiSubmission> strategies,
                               Supplier<GameText> resolveGameText) {
        this.resolveGameText = resolveGameText;
        // Pack assets are cleared only when the asset loader is itself a PackAssets; any other
        // loader leaves this null and those clears are skipped.
        this.packAssets = assets instanceof PackAssets packs ? packs : null;
        this.strategies = Objects.requireNonNull(strategies);
        this.resources = new UiResources(Objects.requireNonNull(assets), Objects.requireNonNull(textures));
    }

    @Override
    public Canvas begin(Frame frame) {
        if (closed || invalidating || active != null) {
            throw new IllegalStateException("Cannot begin drawing");
        }
        active = new UiCanvas(frame, Objects.requireNonNull(strategies.apply(frame)), resources, gameText);
        return active;
    }

    @Override
    public void end(Canvas canvas) {
        // Identity comparison: only the canvas returned by the latest begin is accepted.
        if (active == null || active != canvas) {
            throw new IllegalArgumentException("Expected current canvas");
        }
        active.finish();
        active = null;
    }

    @Override
    public void textFamily(String family) {
        resources.textFamily(family);
        if ("Minecraft".equals(family) && resolveGameText != null) {
            gameText = resolveGameText.get();
            resolveGameText = null;
        }
    }

    @Override
    public void invalidateResources() {
        if (active != null) {
            throw new IllegalStateException("Cannot reload during a draw callback");
        }
        // While this flag is set any begin throws, so nothing starts drawing against resources
        // that are being cleared.
        invalidating = true;
        if (wearables != null) {
            wearables.invalidate();
        }
        if (packAssets != null) {
            packAssets.clear();
        }
        resources.clear();
        invalidating = false;
    }

    @Override
    public void close() {
        // An open canvas is finished first so its work completes before the resources it uses are
        // cleared.
        if (active != null) {
            end(active);
        }
        closed = true;
        if (wearables != null) {
            wearables.close();
        }
        if (packAssets != null) {
            packAssets.clear();
        }
        resources.clear();
    }
}
