/*
 * Text measured and drawn with the game's own font. draw places the text at the origin of the
 * current transform; scale gives the factor that brings the game's 9-unit line to a font size.
 */
package neutron.spi;

public interface GameText {
    /** Width of the text in game font units. */
    float width(String text);

    void draw(Object graphics, String text, int argb, boolean shadow);

    /** Scale from game font units to a font of the given pixel size. */
    static float scale(float pixels) {
        return pixels / 9.0F;
    }
}
