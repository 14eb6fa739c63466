/*
 * Chooses a cape's texture layout by id. Ids listed in AnimatedItem.ITEMS use a 22×23 atlas, and
 * all others use 64×32. vertex turns a pixel column into a U coordinate for that width, so pixel
 * 11 on COMPACT becomes 0.5.
 */
package neutron.core.cosmetics;

import org.lwjgl.opengl.GL11;

/** Animated capes use a compact atlas; all others use the vanilla cape layout. */
enum CapeAtlas {
    VANILLA(64, 32), COMPACT(22, 23);

    final int width;
    final int height;

    CapeAtlas(int width, int height) {
        this.width = width;
        this.height = height;
    }

    static CapeAtlas forItem(String item) {
        return AnimatedItem.ITEMS.containsKey(item) ? COMPACT : VANILLA;
    }

    void vertex(float x, float y, float z, int pixelU, float v) {
        // Normalize the pixel U against this atlas's width.
        GL11.glTexCoord2f((float) pixelU / width, v);
        GL11.glVertex3f(x, y, z);
    }
}
