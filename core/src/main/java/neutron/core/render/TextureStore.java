/*
 * Uploads images as textures of the renderer that draws the UI and releases them again. upload
 * returns the handle that renderer's blit accepts, retire releases it once no draw needs it, and
 * identifier gives the game-side identifier a handle stands for, which is the handle itself unless
 * the renderer wraps it.
 */
package neutron.core.render;

import java.awt.image.BufferedImage;

public interface TextureStore {
    Object upload(BufferedImage image);

    void retire(Object handle);

    default Object identifier(Object handle) {
        return handle;
    }
}
