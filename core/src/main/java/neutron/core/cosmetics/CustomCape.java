/*
 * Reads the player's own cape image from a file in the game directory and counts its animation
 * frames. Each frame is half as tall as the image is wide, as in the 64x32 vanilla cape layout,
 * and taller images stack their frames from top to bottom.
 */
package neutron.core.cosmetics;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** The custom cape file chosen in the wardrobe. */
public final class CustomCape {
    private CustomCape() {}

    /** Reads directory/name; an unreadable or non-image file throws IOException. */
    public static BufferedImage load(File directory, String name) throws IOException {
        File file = new File(directory, name);
        BufferedImage image = ImageIO.read(file);
        if (image == null) throw new IOException("Not an image: " + file);
        return image;
    }

    /**
     * Stacked frame count: 64x32 gives 1 and 64x96 gives 3. A null image, or one shorter than a
     * single frame, gives 0, which callers treat as no cape.
     */
    public static int frames(BufferedImage image) {
        if (image == null) return 0;
        int frame = image.getWidth() / 2;
        return frame == 0 ? 0 : image.getHeight() / frame;
    }
}
