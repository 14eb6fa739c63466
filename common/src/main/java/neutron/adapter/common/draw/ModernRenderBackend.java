/*
 * Draws UI frames through one canvas at a time over shared resources, and reloads or disposes
 * those resources between frames. begin builds a canvas from the submission the strategy function
 * returns for the frame, and end finishes it. Only one canvas may be open, and begin is refused
 * after close or while a reload is running. textFamily can install game text once, and every later
 * canvas receives it.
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
  private final PackAssets packAssets;
  private final Function<Frame, UiSubmission> strategies;
  private final UiResources resources;
  /**
   * Consulted at most once: it is cleared after yielding game text, so later calls keep the first
   * result.
   */
  private Supplier<GameText> resolveGameText;
  private GameText gameText;
  private UiCanvas active;
  private boolean invalidating;
  private boolean closed;
  private WearableRuntime wearables;

  public void bindWearables(WearableRuntime runtime) {
    wearables = runtime;
  }

  public ModernRenderBackend(
      ClassLoader assets,
      TextureStore textures,
      Function<Frame, UiSubmission> strategies) {
    this(assets, textures, strategies, null);
  }

  public ModernRenderBackend(
      ClassLoader assets,
      TextureStore textures,
      Function<Frame, UiSubmission> strategies,
      Supplier<GameText> resolveGameText) {
    this.resolveGameText = resolveGameText;
    // Only a pack-aware loader has its cache cleared on reload and close; any other loader leaves
    // this null.
    packAssets = assets instanceof PackAssets packs ? packs : null;
    this.strategies = Objects.requireNonNull(strategies);
    resources = new UiResources(Objects.requireNonNull(assets), Objects.requireNonNull(textures));
  }

  @Override
  public Canvas begin(Frame frame) {
    if (closed || invalidating || active != null) {
      throw new IllegalStateException("Cannot begin drawing");
    }
    // A null submission throws here before the canvas is stored, so active stays null and a later
    // begin is still allowed.
    active =
        new UiCanvas(
            frame, Objects.requireNonNull(strategies.apply(frame)), resources, gameText);
    return active;
  }

  @Override
  public void end(Canvas canvas) {
    // Only the canvas returned by the latest begin is accepted, so a stale or foreign canvas
    // cannot finish the open one.
    if (active == null || active != canvas) {
      throw new IllegalArgumentException("Expected current canvas");
    }
    active.finish();
    active = null;
  }

  public void textFamily(String family) {
    resources.textFamily(family);
    if ("Minecraft".equals(family) && resolveGameText != null) {
      gameText = resolveGameText.get();
      resolveGameText = null;
    }
  }

  public void invalidateResources() {
    // Reloading mid-frame would clear resources that the open canvas still draws with.
    if (active != null) {
      throw new IllegalStateException("Cannot reload during a draw callback");
    }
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
    // An open canvas is finished before the resources it uses are cleared.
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
