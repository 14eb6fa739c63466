/*
 * Temporarily forces the client window and its render target to a fixed viewport size, and later
 * puts the saved sizes back. All calls go through the reflective bindings. The constructor
 * captures the prior window size, render-target size and GUI scale. `open` then applies the
 * viewport, and `close` returns to either the prior or the current window size. Every size change
 * goes through `resize`, which reads back all four sizes and throws if any differs from what was
 * requested.
 */
package neutron.adapter.common.replay.play;

import java.io.IOException;

import neutron.spi.port.ReplayFrameCapture;

/**
 * Owns the fixed-size replay viewport and temporary Minecraft renderer state.
 */
final class ReplayProjection implements ReplayFrameCapture.Projection {
   /**
    * Member-descriptor prefixes that are joined with a member name or signature to form the keys
    * passed to the bindings.
    */
   private static final String MC = "net/minecraft/client/Minecraft#";
   private static final String WINDOW = "com/mojang/blaze3d/platform/Window#";
   private static final String TARGET = "com/mojang/blaze3d/pipeline/RenderTarget#";
   private static final String RESIZE = "net/minecraft/client/renderer/GameRenderer#resize(II)V";

   private final ReplayBindings bindings;
   private final int protocol;
   private final Object mc;
   private final Object window;
   private final Object target;
   private final Object renderer;
   /**
    * Captured before any resize, so that `restore` can return to the pre-open window and target
    * sizes.
    */
   private final int priorWidth;
   private final int priorHeight;
   private final int priorTargetWidth;
   private final int priorTargetHeight;
   private final int width;
   private final int height;
   /**
    * Read once and boxed as a Double or an Integer depending on protocol; the matching setter
    * descriptor is stored beside it.
    */
   private final Object guiScale;
   private final String setGuiScale;
   private boolean closed;

   private ReplayProjection(final ReplayBindings bindings, final int protocol, final Object minecraft, final Object renderTarget, final int viewportWidth, final int viewportHeight) throws Exception {
      this.bindings = bindings;
      this.mc = minecraft;
      this.protocol = protocol;
      this.target = renderTarget;
      this.width = viewportWidth;
      this.height = viewportHeight;
      this.renderer = bindings.field(MC + "gameRenderer", minecraft);
      this.window = bindings.call(MC + "getWindow()Lcom/mojang/blaze3d/platform/Window;", minecraft);
      this.priorWidth = (Integer)bindings.call(WINDOW + "getWidth()I", this.window);
      this.priorHeight = (Integer)bindings.call(WINDOW + "getHeight()I", this.window);
      this.priorTargetWidth = (Integer)bindings.field(TARGET + "width", renderTarget);
      this.priorTargetHeight = (Integer)bindings.field(TARGET + "height", renderTarget);
      // Protocols up to 769 use a double GUI scale, later ones an int; for protocol 763 this
      // builds `getGuiScale()D` and `setGuiScale(D)V`.
      final String scaleType = protocol <= 769 ? "D" : "I";
      this.guiScale = bindings.call(WINDOW + "getGuiScale()" + scaleType, this.window);
      this.setGuiScale = WINDOW + "setGuiScale(" + scaleType + ")V";
   }

   static ReplayProjection open(final ReplayBindings bindings, final int protocol, final Object minecraft, final Object renderTarget, final int width, final int height) throws Exception {
      final ReplayProjection view = new ReplayProjection(bindings, protocol, minecraft, renderTarget, width, height);
      // A failed apply must still restore prior state.
      try {
         view.resize(width, height, width, height);
         return view;
      } catch (final Exception | Error failure) {
         try {
            view.restore();
         } catch (final Exception | Error cleanup) {
            failure.addSuppressed(cleanup);
         }
         // The original failure is rethrown, and any failure from the restore attempt is attached
         // to it as suppressed rather than replacing it.
         throw failure;
      }
   }

   private void resize(final int windowWidth, final int windowHeight, final int targetWidth, final int targetHeight) throws Exception {
      bindings.call(WINDOW + "setWidth(I)V", window, windowWidth);
      bindings.call(WINDOW + "setHeight(I)V", window, windowHeight);
      // Re-applies the scale read at construction, so every resize, including the restore, ends
      // with that same value.
      bindings.call(setGuiScale, window, guiScale);
      // Protocol 763 also takes the ON_OSX flag; newer protocols resize the target elsewhere.
      if (protocol == 763) {
         // ON_OSX is read as a static field, which is why the receiver is null.
         bindings.call(TARGET + "resize(IIZ)V", target, targetWidth, targetHeight, bindings.field(MC + "ON_OSX", null));
      } else if (protocol < 775) {
         bindings.call(TARGET + "resize(II)V", target, targetWidth, targetHeight);
      }
      // Runs for every protocol; from protocol 775 on it is the only resize call that reaches the
      // target.
      bindings.call(RESIZE, renderer, targetWidth, targetHeight);
      // Reads every size back after the calls; any mismatch raises an IOException, which inside
      // `open` triggers the restore.
      final int resultTargetWidth = (Integer)bindings.field(TARGET + "width", target);
      final int resultTargetHeight = (Integer)bindings.field(TARGET + "height", target);
      final int resultWindowWidth = (Integer)bindings.call(WINDOW + "getWidth()I", window);
      final int resultWindowHeight = (Integer)bindings.call(WINDOW + "getHeight()I", window);
      if (resultTargetWidth != targetWidth || resultTargetHeight != targetHeight
            || resultWindowWidth != windowWidth || resultWindowHeight != windowHeight) {
         throw new IOException("Minecraft did not apply the requested replay target and viewport");
      }
   }

   /**
    * Goes through the same read-back check, so it throws if the prior sizes do not take.
    */
   private void restore() throws Exception {
      this.resize(priorWidth, priorHeight, priorTargetWidth, priorTargetHeight);
   }

   public long lastRenderNanos() throws Exception {
      // The raw field is unboxed as a Long.
      return (Long)bindings.field(MC + "lastNanoTime", mc);
   }

   public boolean terrainReady() throws Exception {
      final Object worldRenderer = bindings.field(MC + "levelRenderer", mc);
      // Protocol 763 names the check by chunks, and every other protocol by sections.
      final String check = protocol == 763 ? "hasRenderedAllChunks()Z" : "hasRenderedAllSections()Z";
      return (Boolean)bindings.call("net/minecraft/client/renderer/LevelRenderer#" + check, worldRenderer);
   }

   /**
    * `closed` is set only after a successful resize, so a failed close can be retried and a second
    * successful call does nothing.
    */
   public void close() {
      if (closed) {
         return;
      }
      try {
         final int currentWidth = (Integer)bindings.call(WINDOW + "getWidth()I", window);
         final int currentHeight = (Integer)bindings.call(WINDOW + "getHeight()I", window);
         // Keep a window size that changed while the projection was open.
         if (currentWidth == width && currentHeight == height) {
            restore();
         } else {
            resize(currentWidth, currentHeight, currentWidth, currentHeight);
         }
         closed = true;
      } catch (final Exception failure) {
         // `close` declares no checked exceptions, so checked failures are wrapped here; Errors
         // pass through unwrapped.
         throw new IllegalStateException("Could not restore the replay framebuffer", failure);
      }
   }
}
