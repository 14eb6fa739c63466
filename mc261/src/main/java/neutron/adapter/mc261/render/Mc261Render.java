/*
 * Adapts caller-owned GUI extractor objects into Frames for ModernRenderBackend. A frame becomes
 * pending; when the backend asks to draw it, drawing takes the extractor exactly once and passes
 * it to the extractor draw bindings. Scoped callbacks also record the frame as scoped, track any
 * canvas begun for it, and clear all of this state on exit. DeferredShapes and GameTextures
 * receive the same fence and schedule callbacks, and afterSubmission and close forward to them.
 */
package neutron.adapter.mc261.render;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.function.Consumer;

import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.cosmetics.WearableRuntime;
import neutron.adapter.common.draw.DeferredShapes;
import neutron.adapter.common.draw.ModernGameText;
import neutron.adapter.common.draw.ModernRenderBackend;
import neutron.adapter.mc261.game.Mc261Game;
import neutron.core.render.TextureStore;
import neutron.core.render.UiSubmission;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.RenderBackend;
import neutron.spi.SessionEvents;

/**
 * Renders 26.1 extractor frames consumed once by the renderer, or held for the duration of one
 * scoped callback frame.
 */
public final class Mc261Render implements RenderBackend {
  private final GuiBindings api;
  private final Mc261Game game;
  private final GameTextures textures;
  private final DeferredShapes shapes;
  private final ModernRenderBackend backend;
  private Borrowed pending;
  private Borrowed scoped;
  private Canvas scopedCanvas;

  /**
   * The extractor is held weakly so a stale frame does not keep it alive; drawing fails with
   * "Extractor expired" once it is collected.
   */
  private record Borrowed(
      Mc261Game.Size size, double scale, float partialTicks, WeakReference<Object> extractor,
      boolean callerPose)
      implements Frame {
    @Override
    public int pixelWidth() {
      return size.width();
    }

    @Override
    public int pixelHeight() {
      return size.height();
    }

    @Override
    public int guiWidth() {
      return size.guiWidth();
    }

    @Override
    public int guiHeight() {
      return size.guiHeight();
    }
  }

  /** Binds the 26.1 GUI members and builds the render backend with a lazily bound game text. */
  public Mc261Render(MemberBindings members, Mc261Game game) throws ReflectiveOperationException {
    this.game = game;
    api = new GuiBindings(members);
    Object minecraft = game.minecraft();
    shapes =
        new DeferredShapes(
            minecraft.getClass().getClassLoader(),
            task -> api.call(GuiMember.FENCE, task),
            task -> api.call(GuiMember.SCHEDULE, minecraft, task),
            false,
            true);
    textures = new GameTextures(api, minecraft);
    backend =
        new ModernRenderBackend(
            game.assets(),
            textures,
            this::drawing,
            () -> ModernGameText.bind(members, minecraft, "26.1"));
  }

  /**
   * Retains a caller-owned {@code GuiGraphicsExtractor} for the next {@link #begin(Frame)}. The
   * instance is borrowed rather than closed and will be consumed by the renderer.
   */
  public Frame frame(Object extractor, float partial) {
    return frame(extractor, partial, false);
  }

  private Borrowed frame(Object extractor, float partial, boolean callerPose) {
    // Any new frame is refused while a scoped callback runs, because it would replace the scoped
    // pending frame.
    if (scoped != null) throw new IllegalStateException("Nested extraction callback");
    // Replaces any earlier pending frame, so only the newest frame can still be drawn.
    pending =
        new Borrowed(
            game.size(), game.guiScale(), partial,
            new WeakReference<>(Objects.requireNonNull(extractor)), callerPose);
    return pending;
  }

  /** Presents the HUD event through a scoped frame on the given extractor. */
  public void hud(SessionEvents events, Object extractor, float partial) {
    withFrame(extractor, partial, events::hud);
  }

  /** Binds one caller-owned extractor to a frame scoped to the callback. */
  public void withFrame(Object extractor, float partial, Consumer<Frame> callback) {
    withFrame(extractor, partial, callback, false);
  }

  /**
   * Like {@link #withFrame(Object, float, Consumer)}, but draws with the caller's own pose.
   * Closes the callback-scoped canvas itself if the listener leaves one open.
   */
  public void withCallerPose(Object extractor, float partial, Consumer<Frame> callback) {
    withFrame(extractor, partial, callback, true);
  }

  private void withFrame(
      Object extractor, float partial, Consumer<Frame> callback, boolean callerPose) {
    frame(extractor, partial, callerPose);
    // Same object as pending, which lets begin recognise the scoped frame by identity.
    scoped = pending;
    try {
      callback.accept(scoped);
    } finally {
      try {
        // A canvas the callback left open is ended here; the inner finally still clears state if
        // end throws.
        if (scopedCanvas != null) end(scopedCanvas);
      } finally {
        scoped.extractor().clear();
        scopedCanvas = null;
        scoped = null;
        pending = null;
        // Keeps the extractor strongly reachable until the callback is done, so the weak reference
        // cannot clear during it.
        Reference.reachabilityFence(extractor);
      }
    }
  }

  private UiSubmission drawing(Frame frame) {
    // Only the current pending frame is drawable; clearing it before drawing makes a second draw
    // of the same frame fail.
    if (pending == null || frame != pending)
      throw new IllegalStateException("Inactive extractor frame");
    Borrowed borrowed = pending;
    pending = null;
    Object extractor =
        Objects.requireNonNull(borrowed.extractor().get(), "Extractor expired");
    borrowed.extractor().clear();
    return api.extractor.draw(extractor, borrowed.scale(), shapes, borrowed.callerPose());
  }

  /**
   * Called after command submission; drops the pending frame and lets retired textures be
   * released.
   */
  public void afterSubmission() {
    // A frame that was set but never drawn is dropped here and cannot be drawn later.
    pending = null;
    textures.afterSubmission();
  }

  @Override
  public Canvas begin(Frame frame) {
    Canvas canvas = backend.begin(frame);
    // Identity comparison; only the canvas for the active scoped frame is tracked for automatic
    // ending.
    if (frame == scoped) scopedCanvas = canvas;
    return canvas;
  }

  @Override
  public void end(Canvas canvas) {
    backend.end(canvas);
    if (canvas == scopedCanvas) scopedCanvas = null;
  }

  public TextureStore textures() {
    return textures;
  }

  public void bindWearables(WearableRuntime runtime) {
    backend.bindWearables(runtime);
  }

  public void invalidateResources() {
    backend.invalidateResources();
  }

  public void textFamily(String family) {
    backend.textFamily(family);
  }

  @Override
  public void close() {
    // Dropping the pending frame first means no frame can be drawn once the backend, textures and
    // shapes are closed.
    pending = null;
    backend.close();
    scopedCanvas = null;
    textures.close();
    shapes.close();
  }
}
