/*
 * Turns wearable texture ids into game texture identifiers by uploading their images through a
 * TextureStore once and keeping the uploads per id. An image comes from the mesh itself, from the
 * Source's local images, from the custom cape file (id "custom") or from the bundled cosmetic
 * textures, and a null id stands for a plain white texture that untextured runs are drawn with.
 * Each upload notes whether the image has partly transparent pixels, which selects translucent
 * drawing. reconcile and customFrames retire uploads whose image changed, trim retires uploads no
 * draw asked for within IDLE_TICKS ticks, and each of them runs the given invalidate callback when
 * it retired something, since stored draws may still name those identifiers. clear retires all.
 */
package neutron.adapter.common.cosmetics;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import neutron.adapter.common.cosmetics.capes.PreviewTextures;
import neutron.core.cosmetics.CustomCape;
import neutron.core.render.TextureStore;
import neutron.spi.port.CosmeticGeometry;

final class WearableTextures {
  private static final String CUSTOM = "custom";
  /** Ticks an upload may go unused before trim retires it; 600 is half a minute. */
  private static final int IDLE_TICKS = 600;

  private final TextureStore store;
  private final PreviewTextures assets;
  private final Map<String, Upload> uploads = new HashMap<>();
  /** The local images last reconciled, compared by identity on the next reconcile. */
  private Map<String, BufferedImage> local = Map.of();
  private Upload white;
  private File customDirectory;
  private String customFile;
  private BufferedImage custom;
  private long tick;

  /** One uploaded image: the store's handle, the identifier drawn with and the last tick used. */
  private static final class Upload {
    final BufferedImage image;
    final Object handle;
    final Object identifier;
    final boolean translucent;
    long used;

    Upload(BufferedImage image, Object handle, Object identifier, boolean translucent) {
      this.image = image;
      this.handle = handle;
      this.identifier = identifier;
      this.translucent = translucent;
    }
  }

  WearableTextures(TextureStore store) {
    this.store = store;
    assets = new PreviewTextures(WearableTextures.class.getClassLoader(), () -> custom);
  }

  /** The identifier for an id, the white texture for null, or null when no image is found. */
  Object identifier(String id) {
    Upload upload = id == null ? white() : upload(id, null);
    return upload == null ? null : upload.identifier;
  }

  /** Like identifier for the mesh's texture id, preferring the image the mesh brings itself. */
  Object meshIdentifier(CosmeticGeometry mesh) {
    Upload upload = mesh.texture() == null ? white() : upload(mesh.texture(), mesh.localImage());
    return upload == null ? null : upload.identifier;
  }

  /** Whether the mesh's texture has pixels that are neither clear nor opaque. */
  boolean meshTranslucent(CosmeticGeometry mesh) {
    Upload upload = mesh.texture() == null ? white() : upload(mesh.texture(), mesh.localImage());
    return upload != null && upload.translucent;
  }

  private Upload white() {
    if (white == null) {
      BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
      image.setRGB(0, 0, 0xFFFFFFFF);
      white = upload(image);
    }
    return white;
  }

  /**
   * An upload for id whose image is own when given; otherwise the local image for id, then the
   * custom cape or a bundled texture. An existing upload from another image is replaced.
   */
  private Upload upload(String id, BufferedImage own) {
    Upload upload = uploads.get(id);
    if (upload == null || own != null && upload.image != own) {
      BufferedImage image = own != null ? own : local.get(id);
      if (image == null) image = assets.apply(id);
      if (image == null) return null;
      if (upload != null) store.retire(upload.handle);
      upload = upload(image);
      uploads.put(id, upload);
    }
    upload.used = tick;
    return upload;
  }

  private Upload upload(BufferedImage image) {
    Object handle = store.upload(image);
    Upload upload = new Upload(image, handle, store.identifier(handle), translucent(image));
    upload.used = tick;
    return upload;
  }

  private static boolean translucent(BufferedImage image) {
    for (int y = 0; y < image.getHeight(); y++) {
      for (int x = 0; x < image.getWidth(); x++) {
        int alpha = image.getRGB(x, y) >>> 24;
        if (alpha != 0 && alpha != 255) return true;
      }
    }
    return false;
  }

  /**
   * Retires the uploads of every id whose local image was added, removed or replaced since the
   * last call; runs on every sample, so an unchanged map returns before copying anything.
   */
  void reconcile(Map<String, BufferedImage> images, Runnable invalidate) {
    Map<String, BufferedImage> next = images == null ? Map.of() : images;
    if (unchanged(next)) return;
    Set<String> ids = new HashSet<>(local.keySet());
    ids.addAll(next.keySet());
    boolean retired = false;
    for (String id : ids) {
      if (local.get(id) != next.get(id)) retired |= retire(id);
    }
    local = new HashMap<>(next);
    if (retired) invalidate.run();
  }

  private boolean unchanged(Map<String, BufferedImage> next) {
    if (next.size() != local.size()) return false;
    for (Map.Entry<String, BufferedImage> entry : next.entrySet()) {
      if (local.get(entry.getKey()) != entry.getValue()) return false;
    }
    return true;
  }

  /**
   * Reads the custom cape when the directory or file name changed, retiring the old upload, and
   * returns its frame count; 0 when there is no file, it cannot be read or is no cape image.
   */
  int customFrames(File directory, String file, Runnable invalidate) {
    if (!Objects.equals(directory, customDirectory) || !Objects.equals(file, customFile)) {
      customDirectory = directory;
      customFile = file;
      custom = null;
      if (directory != null && file != null) {
        try {
          custom = CustomCape.load(directory, file);
        } catch (IOException unreadable) {
          custom = null;
        }
      }
      if (retire(CUSTOM)) invalidate.run();
    }
    return CustomCape.frames(custom);
  }

  /** Counts one tick and retires uploads idle for longer than IDLE_TICKS. */
  void trim(Runnable invalidate) {
    tick++;
    boolean retired = false;
    for (Iterator<Upload> it = uploads.values().iterator(); it.hasNext(); ) {
      Upload upload = it.next();
      if (tick - upload.used > IDLE_TICKS) {
        it.remove();
        store.retire(upload.handle);
        retired = true;
      }
    }
    if (retired) invalidate.run();
  }

  /**
   * Retires every upload, the white one included, and forgets the local images, the custom cape
   * and the cached bundled images, so everything is read again on next use.
   */
  void clear() {
    for (Upload upload : uploads.values()) store.retire(upload.handle);
    uploads.clear();
    if (white != null) store.retire(white.handle);
    white = null;
    local = Map.of();
    customDirectory = null;
    customFile = null;
    custom = null;
    assets.clear();
  }

  private boolean retire(String id) {
    Upload upload = uploads.remove(id);
    if (upload == null) return false;
    store.retire(upload.handle);
    return true;
  }
}
