/*
 * Hands out one UiCanvas per frame and makes sure each begin is paired with an end on the same
 * canvas. Every canvas shares a single UiResources and gets whatever game text has been resolved
 * so far. invalidateResources and close clear the wearables, pack assets and shared resources in
 * the same order. invalidateResources refuses to run while a canvas is open, and close ends any
 * open canvas first.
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

/// Modern draw backend.
public final class ModernRenderBackend implements RenderBackend {
	/**
	 * Called once per begin with that frame, and must not return null, or begin throws before any
	 * canvas is stored.
	 */
	private final Function<Frame, UiSubmission> strategies;
	private final UiResources resources;
	/**
	 * Cleared after its first use, so the supplier runs at most once. With the three-argument
	 * constructor it is null, and gameText stays null.
	 */
	private Supplier<GameText> resolveGameText;
	private GameText gameText;
	private final PackAssets packAssets;
	private UiCanvas active;
	/**
	 * True only while invalidateResources is clearing, so a begin reached from one of those clear
	 * calls throws.
	 */
	private boolean invalidating;
	private boolean closed;
	private WearableRuntime wearables;

	public void bindWearables(final WearableRuntime runtime) {
		this.wearables = runtime;
	}

	public ModernRenderBackend(final ClassLoader assets, final TextureStore textures,
			final Function<Frame, UiSubmission> strategies) {
		this(assets, textures, strategies, null);
	}

	public ModernRenderBackend(final ClassLoader assets, final TextureStore textures,
			final Function<Frame, UiSubmission> strategies, final Supplier<GameText> resolveGameText) {
		this.resolveGameText = resolveGameText;
		// Only a loader that is itself PackAssets gets its pack assets cleared on reload and
		// close.
		this.packAssets = assets instanceof final PackAssets packs ? packs : null;
		this.strategies = Objects.requireNonNull(strategies);
		this.resources = new UiResources(Objects.requireNonNull(assets), Objects.requireNonNull(textures));
	}

	@Override
	public Canvas begin(final Frame frame) {
		// Only one canvas may be open at a time, so a second begin before end throws.
		if (closed || invalidating || active != null) throw new IllegalStateException("Cannot begin drawing");
		active = new UiCanvas(frame, Objects.requireNonNull(strategies.apply(frame)), resources, gameText);
		return active;
	}

	@Override
	public void end(final Canvas canvas) {
		// Compared by identity, so passing a canvas that is not the open one throws and leaves the
		// open one in place.
		if (active == null || active != canvas) throw new IllegalArgumentException("Expected current canvas");
		active.finish();
		active = null;
	}

	public void textFamily(final String family) {
		resources.textFamily(family);
		// Only the exact family "Minecraft" resolves the game text. Canvases begun before that
		// call received null.
		if ("Minecraft".equals(family) && resolveGameText != null) {
			gameText = resolveGameText.get();
			resolveGameText = null;
		}
	}

	/// Release generated resources before reload.
	public void invalidateResources() {
		if (active != null) throw new IllegalStateException("Cannot reload during a draw callback");
		invalidating = true;
		if (wearables != null) wearables.invalidate();
		if (packAssets != null) packAssets.clear();
		resources.clear();
		invalidating = false;
	}

	public void close() {
		// Ends the open canvas first so its finish still runs. After this, closed makes every
		// later begin throw.
		if (active != null) end(active);
		closed = true;
		if (wearables != null) wearables.close();
		if (packAssets != null) packAssets.clear();
		resources.clear();
	}
}
