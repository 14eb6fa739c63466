/*
 * Serves the canvas drawing calls for one frame by forwarding them to the shared Renderer, the
 * image cache and legacy fixed-function GL. It keeps its own affine stack, reloading the GL matrix
 * after every push or pop, and counts open clips so popClip cannot underflow. Once the backend
 * calls expire, the checked entry points throw, so a canvas kept past its frame cannot draw. Font
 * faces are named by string and mapped to a renderer font plus a scale factor.
 */
package neutron.adapter.legacy189.drawing;

import java.awt.Rectangle;
import java.nio.FloatBuffer;

import neutron.core.ui.render.FontRenderer;
import neutron.core.ui.render.Renderer;
import neutron.spi.Canvas;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

final class LegacyCanvas implements Canvas {
    private final Renderer renderer;
    private final ImageTextures images;
    /**
     * Per canvas, so each frame starts from the identity transform.
     */
    private final CanvasTransform transform = new CanvasTransform();
    /**
     * Direct buffer reused for every glLoadMatrix call, filled from the elements array that
     * CanvasTransform writes.
     */
    private final FloatBuffer matrix = BufferUtils.createFloatBuffer(16);
    private final float[] elements = new float[16];
    private boolean expired;
    /**
     * Number of clips pushed through this canvas and not yet popped.
     */
    private int clips;

    LegacyCanvas(Renderer renderer, ImageTextures images) {
        this.renderer = renderer;
        this.images = images;
    }

    void expire() { expired = true; }

    private void checkFrame() {
        if (expired) throw new IllegalStateException("Legacy canvas frame has ended");
    }

    @Override
    public void pushTransform(float dx, float dy, float sx, float sy, float degrees) {
        checkFrame(); transform.push(dx, dy, sx, sy, degrees); applyTransform();
    }

    @Override
    public void popTransform() { checkFrame(); transform.pop(); applyTransform(); }
    private void applyTransform() {
        transform.matrix(elements); matrix.clear(); matrix.put(elements).flip();
        // glLoadMatrix replaces the current matrix of the active matrix mode instead of
        // multiplying onto it.
        GL11.glLoadMatrix(matrix);
    }

    @Override
    public void pushClip(float x, float y, float w, float h) {
        // The clip is transformed to screen coordinates first, so a rotated clip becomes its whole
        // axis-aligned bounding box.
        checkFrame(); Rectangle bounds = transform.clip(x, y, w, h);
        // Identity is loaded while the scissor is pushed and the canvas matrix is reloaded in
        // finally, even if pushScissor throws; clips grows only after pushScissor returns.
        GL11.glLoadIdentity();
        try { renderer.pushScissor(bounds.x, bounds.y, bounds.width, bounds.height); clips++; }
        finally { applyTransform(); }
    }

    @Override
    public void popClip() {
        // Only clips pushed through this canvas can be popped, and popping leaves the transform
        // alone.
        checkFrame(); if (clips == 0) throw new IllegalStateException("No canvas clip to pop");
        renderer.popScissor(); clips--;
    }

    @Override public void rect(float x, float y, float w, float h, int argb) {
        checkFrame(); renderer.rect(x, y, w, h, argb);
    }
    @Override public void rounded(float x, float y, float w, float h, float radius, int argb) {
        checkFrame(); renderer.rounded(x, y, w, h, radius, argb);
    }
    @Override public void ring(float x, float y, float w, float h, float radius, float width, int argb) {
        checkFrame(); renderer.ring(x, y, w, h, radius, width, argb);
    }
    @Override public void shadow(float x, float y, float w, float h, float blur, float alpha) {
        checkFrame(); renderer.shadow(x, y, w, h, blur, alpha);
    }
    @Override public void hueStrip(float x, float y, float w, float h, int opacity) {
        checkFrame(); renderer.hueStrip(x, y, w, h, opacity);
    }

    private FontRenderer font(String face) {
        checkFrame();
        // Several names share a font; an unknown name throws IllegalArgumentException and a null
        // face throws NullPointerException from the switch.
        switch (face) {
            case "regular": return renderer.caption;
            case "medium": return renderer.body;
            case "bold": return renderer.brand;
            case "tile-name": return renderer.tileName;
            case "key": return renderer.key;
            case "hud-mono": case "mono": return renderer.value;
            case "icons": return renderer.icons;
            default: throw new IllegalArgumentException("Unknown canvas font " + face);
        }
    }
    private float scale(String face, float size) {
        // Divides the requested size by a per-face base size: regular at 26 gives scale 2, and
        // other faces such as medium and bold use 14.
        switch (face) {
            case "regular": return size / 13f; case "tile-name": return size / 16f;
            case "key": return size / 11f; case "hud-mono": case "mono": return size / 12f;
            case "icons": return size / 42f; default: return size / 14f;
        }
    }
    @Override public float textWidth(String face, float size, String text) {
        FontRenderer font = font(face);
        // mono is measured with the bundled width; the font width is then multiplied by the scale,
        // so regular at 26 doubles it.
        return ("mono".equals(face) ? font.bundledWidth(text) : font.width(text)) * scale(face, size);
    }
    @Override public float lineHeight(String face, float size) {
        return font(face).drawHeight * scale(face, size);
    }
    @Override public void text(String face, float size, String text, float x, float y, int fromArgb, int toArgb) {
        // The two-colour form always asks for the native shadow.
        drawText(face, size, text, x, y, fromArgb, toArgb, true);
    }

    @Override
    public void text(String face, float size, String text, float x, float y, int fromArgb, int toArgb, int shadowArgb) {
        // mono and faces not using game text go to the Canvas default; otherwise the native shadow
        // is on exactly when the shadow colour's alpha byte is non-zero.
        if ("mono".equals(face) || !font(face).usesGameText())
            Canvas.super.text(face, size, text, x, y, fromArgb, toArgb, shadowArgb);
        else drawText(face, size, text, x, y, fromArgb, toArgb, (shadowArgb >>> 24) != 0);
    }

    private void drawText(String face, float size, String text, float x, float y,
                          int fromArgb, int toArgb, boolean nativeShadow) {
        FontRenderer font = font(face); float scale = scale(face, size);
        // A zero or negative scale draws nothing.
        if (scale <= 0f) return;
        GL11.glPushMatrix();
        try {
            // Coordinates are divided by scale so the scaled matrix lands text at x, y: with scale
            // 2 and x 20, drawing at 10 lands at 20.
            GL11.glScalef(scale, scale, 1f);
            // gradient is 0 when both colours match; a differing toArgb of 0 is passed as 1, so 0
            // only ever means the matching case.
            int gradient = fromArgb == toArgb ? 0 : toArgb == 0 ? 1 : toArgb;
            if ("mono".equals(face)) font.drawBundled(text, x / scale, y / scale, fromArgb, gradient);
            else font.draw(text, x / scale, y / scale, fromArgb, gradient, nativeShadow);
        } finally { GL11.glPopMatrix(); }
    }

    @Override public void centeredTextY(String face, float size, String text, float x, float centerY, int argb) {
        centered(face, size, text, x, centerY, argb, false, true);
    }
    @Override public void centeredNumberY(String face, float size, String text, float x, float centerY, int argb) {
        centered(face, size, text, x, centerY, argb, true, true);
    }
    @Override public void centeredNumberY(String face, float size, String text,
                                          float x, float centerY, int argb, int shadowArgb) {
        if ("mono".equals(face) || !font(face).usesGameText())
            Canvas.super.centeredNumberY(face, size, text, x, centerY, argb, shadowArgb);
        else centered(face, size, text, x, centerY, argb, true, (shadowArgb >>> 24) != 0);
    }

    /**
     * Same scaling as drawText; mono ignores number and shadow, number picks the number-centred
     * draw with the shadow flag, and plain text draws without one.
     */
    private void centered(String face, float size, String text, float x, float centerY, int argb, boolean number, boolean nativeShadow) {
        FontRenderer font = font(face); float scale = scale(face, size);
        if (scale <= 0f) return;
        GL11.glPushMatrix();
        try {
            GL11.glScalef(scale, scale, 1f);
            if ("mono".equals(face)) font.drawBundledCenteredY(text, x / scale, centerY / scale, argb);
            else if (number) font.drawCenteredNumberY(text, x / scale, centerY / scale, argb, nativeShadow);
            else font.drawCenteredY(text, x / scale, centerY / scale, argb);
        } finally { GL11.glPopMatrix(); }
    }

    @Override public void image(String asset, float x, float y, float w, float h, int tint) {
        // The image is drawn under the current canvas transform and may throw on the first use of
        // a path that cannot be loaded.
        checkFrame(); images.draw(asset, x, y, w, h, tint);
    }
}
