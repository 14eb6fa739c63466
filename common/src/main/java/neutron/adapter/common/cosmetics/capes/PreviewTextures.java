/*
 * Looks up cosmetic texture images by texture id. The id "custom" is the player's custom cape and
 * comes from the supplier each time; every other id is read once as cosmetics/<id>.png from the
 * given class loader and cached, a missing or unreadable one as null, until clear.
 */
package neutron.adapter.common.cosmetics.capes;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

/** Cosmetic texture images by id, bundled ones cached. */
public final class PreviewTextures implements Function<String, BufferedImage> {
    private static final String CUSTOM = "custom";
    private final ClassLoader assets;
    private final Supplier<BufferedImage> custom;
    private final Map<String, BufferedImage> images = new HashMap<>();

    public PreviewTextures(ClassLoader assets, Supplier<BufferedImage> custom) {
        this.assets = assets;
        this.custom = custom;
    }

    @Override
    public BufferedImage apply(String id) {
        if (CUSTOM.equals(id)) return custom.get();
        // containsKey keeps a failed read cached, so a missing asset is not looked up every frame.
        if (images.containsKey(id)) return images.get(id);
        BufferedImage image = null;
        try (InputStream in = assets.getResourceAsStream("cosmetics/" + id + ".png")) {
            if (in != null) image = ImageIO.read(in);
        } catch (IOException unreadable) {
            image = null;
        }
        images.put(id, image);
        return image;
    }

    public void clear() {
        images.clear();
    }
}
