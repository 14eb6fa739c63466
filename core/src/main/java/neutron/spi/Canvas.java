/*
 * Drawing calls for one frame, in framebuffer pixels. Transforms and clips nest and must be
 * popped in order. Text is named by face ("regular", "medium", "bold", "tile-name", "key",
 * "hud-mono", "mono", "icons") and pixel size; colours are ARGB. The shadowed text forms draw a
 * dark copy one unit down and right unless the shadow colour is fully transparent.
 */
package neutron.spi;

public interface Canvas {
    /** Moves by dx, dy, then rotates by degrees, then scales by sx, sy. */
    void pushTransform(float dx, float dy, float sx, float sy, float degrees);

    void popTransform();

    void pushClip(float x, float y, float w, float h);

    void popClip();

    void rect(float x, float y, float w, float h, int argb);

    void rounded(float x, float y, float w, float h, float radius, int argb);

    void ring(float x, float y, float w, float h, float radius, float width, int argb);

    void shadow(float x, float y, float w, float h, float blur, float alpha);

    void hueStrip(float x, float y, float w, float h, int opacity);

    float textWidth(String face, float size, String text);

    float lineHeight(String face, float size);

    /** Text with its top at y, shaded from fromArgb to toArgb. */
    void text(String face, float size, String text, float x, float y, int fromArgb, int toArgb);

    default void text(String face, float size, String text, float x, float y, int fromArgb, int toArgb,
                      int shadowArgb) {
        if ((shadowArgb >>> 24) != 0) text(face, size, text, x + 1, y + 1, shadowArgb, shadowArgb);
        text(face, size, text, x, y, fromArgb, toArgb);
    }

    /** Text centred vertically on centerY. */
    void centeredTextY(String face, float size, String text, float x, float centerY, int argb);

    /** Digits centred vertically on centerY; without its own number centring, like centeredTextY. */
    default void centeredNumberY(String face, float size, String text, float x, float centerY, int argb) {
        centeredTextY(face, size, text, x, centerY, argb);
    }

    default void centeredNumberY(String face, float size, String text, float x, float centerY, int argb,
                                 int shadowArgb) {
        if ((shadowArgb >>> 24) != 0) centeredNumberY(face, size, text, x + 1, centerY + 1, shadowArgb);
        centeredNumberY(face, size, text, x, centerY, argb);
    }

    /** Draws a bundled image asset, multiplied by tint. */
    void image(String asset, float x, float y, float w, float h, int tint);
}
