/*
 * The local player's skin as the wardrobe preview draws it: a 64x32 or 64x64 ARGB image and
 * whether the arms are the slim, three pixel wide kind. A Source hands out the current skin and
 * can drop whatever it cached.
 */
package neutron.core.cosmetics;

import java.awt.image.BufferedImage;

/** One skin image with its arm model. */
public final class PreviewSkin {
    public final BufferedImage image;
    public final boolean slim;

    public PreviewSkin(BufferedImage image, boolean slim) {
        this.image = image;
        this.slim = slim;
    }

    /** Supplies the current skin, or null when there is none. */
    @FunctionalInterface
    public interface Source {
        PreviewSkin get();

        /** Drops cached skins, so the next get reads again. */
        default void clear() { }
    }
}
