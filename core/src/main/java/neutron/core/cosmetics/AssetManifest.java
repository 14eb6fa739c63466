/*
 * How many stacked animation frames each texture bundled under /cosmetics holds. TextureCache
 * checks a texture's height against this count before decoding it; an id that is not listed has
 * no bundled texture and gives 0.
 */
package neutron.core.cosmetics;

import java.util.HashMap;
import java.util.Map;

/** Frame counts of the bundled cosmetic textures. */
final class AssetManifest {
    private static final Map<String, Integer> FRAMES = new HashMap<String, Integer>();

    static {
        // Capes; aurora is a flipbook of four stacked frames.
        FRAMES.put("ember", 1);
        FRAMES.put("tide", 1);
        FRAMES.put("aurora", 4);
        // Textured head items, pets and shield faces.
        FRAMES.put("bandana", 1);
        FRAMES.put("chevron", 1);
        FRAMES.put("wisp", 1);
        FRAMES.put("vulpin", 1);
        FRAMES.put("jelly", 1);
        FRAMES.put("pipit", 1);
        FRAMES.put("crest", 1);
        FRAMES.put("prism", 1);
    }

    private AssetManifest() {}

    static int frames(String id) {
        Integer frames = id == null ? null : FRAMES.get(id);
        return frames == null ? 0 : frames.intValue();
    }
}
