/*
 * The Canvas of one frame on a modern renderer. It keeps its own pose and clip stacks and turns
 * each call into UiSubmission calls: rectangles become fills, rounded shapes, rings, hue strips and
 * shadows go to the analytic pipeline (rounded shapes fall back to plain rectangles when it takes
 * none), text is drawn from UiResources' glyph atlases or, for the text roles under the
 * "Minecraft" family, through the game font, and images and game textures become blits. finish
 * ends the frame, after which every call throws.
 */
package neutron.core.render;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayDeque;
import java.util.Deque;

import neutron.core.ui.theme.Theme;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameText;

public final class UiCanvas implements Canvas {
    private final UiSubmission submission;
    private final UiResources resources;
    private final GameText gameText;
    private final Deque<UiSubmission.Pose> poses = new ArrayDeque<>();
    private final Deque<UiSubmission.Clip> clips = new ArrayDeque<>();
    private UiSubmission.Pose pose;
    private UiSubmission.Clip clip;
    private boolean finished;

    public UiCanvas(Frame frame, UiSubmission submission, UiResources resources, GameText gameText) {
        this.submission = submission;
        this.resources = resources;
        this.gameText = gameText;
        pose = submission.rootPose();
        clip = new UiSubmission.Clip(0, 0, frame.pixelWidth(), frame.pixelHeight());
    }

    public void finish() {
        finished = true;
    }

    private void checkFrame() {
        if (finished) throw new IllegalStateException("Canvas frame has ended");
    }

    @Override
    public void pushTransform(float dx, float dy, float sx, float sy, float degrees) {
        checkFrame();
        poses.push(pose);
        pose = pose.then(dx, dy, sx, sy, degrees);
    }

    @Override
    public void popTransform() {
        checkFrame();
        if (poses.isEmpty()) throw new IllegalStateException("No canvas transform to pop");
        pose = poses.pop();
    }

    /**
     * The clip becomes the framebuffer bounds of the rounded box under the current pose, so a
     * rotated box clips to its whole bounding box, cut down to the clip already in place.
     */
    @Override
    public void pushClip(float x, float y, float w, float h) {
        checkFrame();
        int left = Math.round(x), top = Math.round(y), right = Math.round(x + w), bottom = Math.round(y + h);
        UiSubmission.Clip box = new UiSubmission.Clip(0, 0, 0, 0);
        if (right > left && bottom > top) {
            double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
            int[] corners = {left, top, right, top, right, bottom, left, bottom};
            for (int i = 0; i < corners.length; i += 2) {
                double px = pose.xx() * corners[i] + pose.xy() * corners[i + 1] + pose.dx();
                double py = pose.yx() * corners[i] + pose.yy() * corners[i + 1] + pose.dy();
                minX = Math.min(minX, px);
                minY = Math.min(minY, py);
                maxX = Math.max(maxX, px);
                maxY = Math.max(maxY, py);
            }
            box = new UiSubmission.Clip((int) Math.round(minX), (int) Math.round(minY),
                    (int) Math.round(maxX), (int) Math.round(maxY));
        }
        clips.push(clip);
        clip = box.intersect(clip);
    }

    @Override
    public void popClip() {
        checkFrame();
        if (clips.isEmpty()) throw new IllegalStateException("No canvas clip to pop");
        clip = clips.pop();
    }

    @Override
    public void rect(float x, float y, float w, float h, int argb) {
        checkFrame();
        submission.fill(pose, clip, x, y, w, h, argb);
    }

    @Override
    public void rounded(float x, float y, float w, float h, float radius, int argb) {
        fill(new UiFill(x, y, w, h, radius, argb, false, false, 0f));
    }

    @Override
    public void ring(float x, float y, float w, float h, float radius, float width, int argb) {
        fill(new UiFill(x, y, w, h, radius, argb, false, true, width));
    }

    @Override
    public void hueStrip(float x, float y, float w, float h, int opacity) {
        // opacity becomes the alpha byte over the accent's RGB; hue mode then varies the hue along x.
        fill(new UiFill(x, y, w, h, 999, (opacity << 24) | (Theme.accentAt(0) & 0xFFFFFF), true, false, 0f));
    }

    /** Without an analytic pipeline the shadow is left out. */
    @Override
    public void shadow(float x, float y, float w, float h, float blur, float alpha) {
        checkFrame();
        UiShadow shadow = new UiShadow(x, y, w, h, blur, alpha);
        if (shadow.drawable()) submission.analyticShadow(pose, clip, shadow);
    }

    private void fill(UiFill fill) {
        checkFrame();
        if (fill.drawable() && !submission.analyticFill(pose, clip, fill)) scan(fill);
    }

    /**
     * Draws the shape from plain rectangles: one per pixel row across the rounded ends and one for
     * the rows between them, or in hue mode one per pixel column, since the colour follows x.
     */
    private void scan(UiFill f) {
        float length = f.hue ? f.width : f.height;
        float band = f.ring ? Math.max(f.radius, f.ringWidth) : f.radius;
        for (float at = 0f; at < length; ) {
            float step = !f.hue && at >= band && at < length - band ? length - band - at : Math.min(1f, length - at);
            section(f, at, step);
            at += step;
        }
    }

    /** The shape's cross-section over [at, at + step) along the scan direction. */
    private void section(UiFill f, float at, float step) {
        float length = f.hue ? f.width : f.height, across = f.hue ? f.height : f.width;
        float edge = Math.min(at + step / 2f, length - at - step / 2f);
        float outer = inset(f.radius, edge);
        int argb = f.argb;
        if (f.hue) {
            float[] hsb = Color.RGBtoHSB(argb >> 16 & 255, argb >> 8 & 255, argb & 255, null);
            argb = argb & 0xFF000000 | Theme.hsv((at + step / 2f) / f.width * 360f, hsb[1], hsb[2]) & 0xFFFFFF;
        }
        if (!f.ring || edge < f.ringWidth || across <= 2f * f.ringWidth) {
            span(f, at, step, outer, across - outer, argb);
        } else {
            float inner = f.ringWidth + inset(Math.max(0f, f.radius - f.ringWidth), edge - f.ringWidth);
            span(f, at, step, outer, inner, argb);
            span(f, at, step, across - inner, across - outer, argb);
        }
    }

    /** How far a corner of the radius cuts into a row at distance edge from the shape's end. */
    private static float inset(float radius, float edge) {
        if (edge >= radius) return 0f;
        float d = radius - edge;
        return radius - (float) Math.sqrt(radius * radius - d * d);
    }

    private void span(UiFill f, float at, float step, float from, float to, int argb) {
        if (to <= from) return;
        if (f.hue) submission.fill(pose, clip, f.left + at, f.top + from, step, to - from, argb);
        else submission.fill(pose, clip, f.left + from, f.top + at, to - from, step, argb);
    }

    /** Draws a region of a game texture, such as a skin, untinted. */
    public void gameTexture(Object texture, int textureWidth, int textureHeight, int u, int v, int regionWidth,
                            int regionHeight, float x, float y, float w, float h) {
        checkFrame();
        submission.blit(pose, clip, texture, textureWidth, textureHeight, u, v, regionWidth, regionHeight,
                x, y, w, h, 0xFFFFFFFF);
    }

    @Override
    public void image(String asset, float x, float y, float w, float h, int tint) {
        checkFrame();
        UiResources.Image image = resources.image(asset);
        submission.blit(pose, clip, image.handle(), image.width(), image.height(), 0, 0, image.width(),
                image.height(), x, y, w, h, tint);
    }

    private boolean gameFace(String face) {
        return gameText != null && resources.usesGameFont(face);
    }

    @Override
    public float textWidth(String face, float size, String text) {
        checkFrame();
        if (gameFace(face)) return gameText.width(text) * GameText.scale(size);
        return resources.textWidth(resources.font(face, size), text);
    }

    @Override
    public float lineHeight(String face, float size) {
        checkFrame();
        return resources.lineHeight(face, size);
    }

    @Override
    public void text(String face, float size, String text, float x, float y, int fromArgb, int toArgb) {
        draw(face, size, text, x, y, fromArgb, toArgb, null, true);
    }

    /** The game font draws its own shadow; other text takes the Canvas form. */
    @Override
    public void text(String face, float size, String text, float x, float y, int fromArgb, int toArgb,
                     int shadowArgb) {
        if (gameFace(face)) draw(face, size, text, x, y, fromArgb, toArgb, null, (shadowArgb >>> 24) != 0);
        else Canvas.super.text(face, size, text, x, y, fromArgb, toArgb, shadowArgb);
    }

    @Override
    public void centeredTextY(String face, float size, String text, float x, float centerY, int argb) {
        draw(face, size, text, x, centerY, argb, argb, FontAtlas.InkSample.LABEL, true);
    }

    @Override
    public void centeredNumberY(String face, float size, String text, float x, float centerY, int argb) {
        draw(face, size, text, x, centerY, argb, argb, FontAtlas.InkSample.NUMBER, true);
    }

    @Override
    public void centeredNumberY(String face, float size, String text, float x, float centerY, int argb,
                                int shadowArgb) {
        if (gameFace(face)) draw(face, size, text, x, centerY, argb, argb, FontAtlas.InkSample.NUMBER,
                (shadowArgb >>> 24) != 0);
        else Canvas.super.centeredNumberY(face, size, text, x, centerY, argb, shadowArgb);
    }

    /**
     * With center null, y is the top of the line; otherwise it is the vertical centre of the
     * sample's ink. Game text is placed like the legacy renderer places it, scaled from its 9-unit
     * line; atlas text is rasterized at the pose's scale and its origin put on a framebuffer pixel.
     */
    private void draw(String face, float size, String text, float x, float y, int fromArgb, int toArgb,
                      FontAtlas.InkSample center, boolean nativeShadow) {
        checkFrame();
        if (text.isEmpty()) return;
        if (gameFace(face)) {
            float scale = GameText.scale(size);
            float top = center == null ? y + (resources.lineHeight(face, size) - 9f * scale) / 2f : y - 4f * scale;
            submission.nativeGui(pose.then(x, top, scale, scale, 0f), clip, 0f, 0f,
                    graphics -> gameText.draw(graphics, text, fromArgb, nativeShadow));
            return;
        }
        Font font = resources.font(face, size);
        float baseline = center == null
                ? y + resources.baseline(font, resources.lineHeight(face, size))
                : y - resources.inkCenter(font, center);
        float scale = textScale();
        if (scale != 1f) {
            x = (float) ((Math.round(pose.xx() * x + pose.dx()) - pose.dx()) / pose.xx());
            baseline = (float) ((Math.round(pose.yy() * baseline + pose.dy()) - pose.dy()) / pose.yy());
        }
        resources.drawText((texture, width, height, batch) -> submission.blitGlyphs(pose, clip, texture, width,
                height, batch), font, text, x, baseline, scale, fromArgb, toArgb, scale == 1f);
    }

    /**
     * The pose's scale when it scales both axes alike without rotating, or 1 when it rotates,
     * shears, scales unevenly, stays within 0.05 of 1 or goes beyond 4.
     */
    private float textScale() {
        double s = pose.xx();
        if (Math.abs(pose.xy()) > 1e-4 || Math.abs(pose.yx()) > 1e-4 || s <= 0 || Math.abs(s - pose.yy()) > 1e-3 * s
                || Math.abs(s - 1) < 0.049 || s > 4) {
            return 1f;
        }
        return (float) s;
    }
}
