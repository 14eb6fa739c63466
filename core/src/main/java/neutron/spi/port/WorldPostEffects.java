/*
 * Post effects applied to the world image only, under the HUD and menus: blur, colour,
 * an overlay tint with optional vignette, and the blend behind menus.
 */
package neutron.spi.port;

public interface WorldPostEffects {
    /** opacity in [0, 1] blends the world with backgroundArgb behind menus. */
    void menuBlend(float opacity, int backgroundArgb);

    /** Blur radius in pixels; 0 turns blur off. */
    void blurWorld(float radius);

    /** Saturation (1 unchanged) and a 3x3 or 4x4 row-major colour matrix, null for identity. */
    void colorWorld(float saturation, float[] matrix);

    /** opacity in [0, 1]; the alpha byte of rgb is ignored. */
    void overlayWorld(int rgb, float opacity, boolean vignette);
}
