/*
 * Uploads AWT images as dynamic game textures under unique identifiers and defers their release.
 * The constructor resolves the texture manager and a linear clamp-to-edge sampler once through
 * GuiBindings. Each upload copies pixels into a native image, wraps it in a texture, attaches the
 * shared sampler and registers it under a fresh id. Retirement, afterSubmission and close are
 * forwarded to FencedTextureRetirements, which is built with three callbacks: release an id from
 * the manager, queue a fenced task, and schedule a task on the client loop.
 */
package neutron.adapter.mc261.render;

import java.awt.image.BufferedImage;
import java.util.UUID;
import java.util.function.Supplier;

import neutron.adapter.common.draw.FencedTextureRetirements;
import neutron.core.render.TextureStore;

/** Owns identifiers, samplers, and retirements for 26.1 dynamic textures. */
final class GameTextures implements TextureStore {
  private final GuiBindings api;
  private final Object manager;
  private final Object sampler;
  /**
   * The random segment keeps this instance's paths apart from other instances, and the sequence
   * keeps them apart within it, e.g. "gui/<uuid>/0", then "gui/<uuid>/1".
   */
  private final String prefix = "gui/" + UUID.randomUUID() + "/";
  /**
   * Incremented before any work, so a failed upload still uses up its number and numbers are never
   * reused.
   */
  private long sequence;
  private final FencedTextureRetirements retirements;

  GameTextures(GuiBindings api, Object client) {
    this.api = api;
    manager = api.call(GuiMember.MANAGER, client);
    retirements =
        new FencedTextureRetirements(
            id -> api.call(GuiMember.RELEASE, manager, id),
            task -> api.call(GuiMember.FENCE, task),
            task -> api.call(GuiMember.SCHEDULE, client, task));
    sampler = api.call(GuiMember.CLAMP, api.call(GuiMember.SAMPLERS), api.call(GuiMember.LINEAR));
  }

  @Override
  public Object upload(BufferedImage pixels) {
    String path = prefix + sequence++;
    Object id = api.call(GuiMember.ID, "neutron", path);
    int width = pixels.getWidth();
    int height = pixels.getHeight();
    Object image = api.call(GuiMember.IMAGE, width, height, false);
    // Stays null until the texture exists; the catch uses this to close either the bare image or
    // the texture that wraps it.
    Object texture = null;
    try {
      // One row buffer is reused for every line; the packed ints from getRGB go to the pixel
      // setter unchanged.
      int[] row = new int[width];
      for (int y = 0; y < height; y++) {
        pixels.getRGB(0, y, width, 1, row, 0, width);
        // invokeExact needs static types matching (Object,int,int,int)void, the type GuiBindings
        // gave the pixel handle with asType.
        for (int x = 0; x < width; x++) api.pixel.invokeExact(image, x, y, row[x]);
      }
      texture = api.call(GuiMember.TEXTURE, (Supplier<String>) () -> path, image);
      api.call(GuiMember.SAMPLER, texture, sampler);
      api.call(GuiMember.REGISTER, manager, id, texture);
      return id;
    } catch (Throwable failure) {
      try {
        if (texture == null) api.call(GuiMember.CLOSE_IMAGE, image);
        else api.call(GuiMember.CLOSE_TEXTURE, texture);
      } catch (Throwable cleanup) {
        // A cleanup failure is attached to the first failure so the first failure is still the one
        // reported.
        failure.addSuppressed(cleanup);
      }
      // Unchecked throwables propagate unchanged; only checked ones are wrapped with the path that
      // failed.
      if (failure instanceof Error e) throw e;
      if (failure instanceof RuntimeException e) throw e;
      throw new IllegalStateException("Failed to upload " + path, failure);
    }
  }

  @Override
  public void retire(Object id) {
    retirements.retire(id);
  }

  void afterSubmission() {
    retirements.afterSubmission();
  }

  void close() {
    retirements.close();
  }
}
