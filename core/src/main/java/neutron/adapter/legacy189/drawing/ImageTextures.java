/*
 * Loads canvas images from the classpath on first use, uploads each once through a Textures back
 * end and then draws by cached handle. Paths gain a leading slash, so a.png and /a.png share one
 * entry; clear deletes every handle and empties the cache, after which images load again.
 */
package neutron.adapter.legacy189.drawing;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;

import neutron.core.ui.render.Renderer;

/** Cached textures for classpath canvas images. */
final class ImageTextures {
    /**
     * Separates caching from the GL calls; GlImageTextures supplies the GL implementation.
     */
    interface Textures {
        int upload(BufferedImage image);
        void draw(int texture, float x, float y, float w, float h, int tint);
        void delete(int texture);
    }

    private final Textures textures;
    private final Map<String, Integer> handles = new HashMap<>();
    ImageTextures(Textures textures) { this.textures = textures; }

    void draw(String asset, float x, float y, float w, float h, int tint) {
        String path = asset.startsWith("/") ? asset : "/" + asset;
        Integer handle = handles.get(path);
        if (handle == null) {
            BufferedImage image;
            // The absolute path is resolved through Renderer's class loader; missing, unreadable
            // or undecodable images all end as IllegalArgumentException and nothing is cached.
            try (InputStream in = Renderer.class.getResourceAsStream(path)) {
                if (in == null) throw new IllegalArgumentException("Missing canvas image " + path);
                image = ImageIO.read(in);
                if (image == null) throw new IllegalArgumentException("Invalid canvas image " + path);
            } catch (IOException e) {
                throw new IllegalArgumentException("Could not read canvas image " + path, e);
            }
            // A failed upload throws before put, so the same path is tried again on the next draw.
            handle = textures.upload(image);
            handles.put(path, handle);
        }
        textures.draw(handle, x, y, w, h, tint);
    }

    void clear() {
        Iterator<Integer> i = handles.values().iterator();
        while (i.hasNext()) {
            // Each handle leaves the map right after its delete, so if a delete throws, only
            // handles not yet deleted stay cached.
            textures.delete(i.next()); i.remove();
        }
    }
}
