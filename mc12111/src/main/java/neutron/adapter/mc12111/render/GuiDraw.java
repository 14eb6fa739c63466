/*
 * Implements UiSubmission for one GuiGraphics frame. Each draw lazily starts a stratum and brings
 * the scissor in line with the requested Clip. It then replaces the pose stack's matrix with the
 * draw's pose composed with the pose read at construction, and restores that incoming pose
 * afterwards. Analytic fills and shadows go to DeferredShapes with the composed pose instead, and
 * finish drops any scissor still active.
 */
package neutron.adapter.mc12111.render;

import java.util.function.Consumer;

import neutron.adapter.common.draw.DeferredShapes;
import neutron.core.render.UiFill;
import neutron.core.render.UiShadow;
import neutron.core.render.UiSubmission;

/**
Submits GUI draws through GuiGraphics, composing each pose with the
incoming Matrix3x2fStack pose.
*/
final class GuiDraw implements UiSubmission {
    private static final float[] IDENTITY = {1f,0f,0f,1f,0f,0f};
    private final GuiBindings api;
    private final DeferredShapes shapes;
    private final Object graphics, stack, pipeline;
    private final double scale;
    private final Clip full;
    /**
     * The code reads incoming[row] and incoming[row+2] as a row's linear coefficients and
     * incoming[row+4] as its translation; quad is scratch space reused by every submit.
     */
    private final float[] incoming = new float[6], quad = new float[6];
    /**
     * applied is the scissor currently enabled, and full stands for no scissor.
     */
    private Clip applied;
    private boolean started;

    GuiDraw(GuiBindings api, Object graphics, int width, int height,
            double scale, DeferredShapes shapes) {
        this.shapes = shapes; this.api = api; this.graphics = graphics;
        this.scale = scale;
        applied = full = new Clip(0,0,width,height);
        stack = api.call(GuiMember.POSE, graphics);
        api.readPose(stack, incoming);
        pipeline = api.call(GuiMember.GUI_TEXTURE);
    }

    private void clip(Clip next) {
        if (next.equals(applied)) return;
        // At most one scissor is active: the current one is disabled before another is enabled,
        // and applied changes only after CLIP returns.
        if (!applied.equals(full)) { api.call(GuiMember.UNCLIP, graphics); applied = full; }
        if (!next.equals(full)) {
            // The rectangle is passed under an identity pose, and the finally restores the
            // incoming pose even if CLIP throws.
            api.writePose(stack, IDENTITY);
            try {
                // Pixel bounds are divided by scale and rounded outward; with scale 2, left 5
                // becomes floor(2.5)=2 and right 9 becomes ceil(4.5)=5.
                api.call(GuiMember.CLIP, graphics,
                        (int)Math.floor(next.left()/scale),
                        (int)Math.floor(next.top()/scale),
                        (int)Math.ceil(next.right()/scale),
                        (int)Math.ceil(next.bottom()/scale));
                applied = next;
            } finally { api.writePose(stack, incoming); }
        }
    }

    private void start(Clip c) {
        // Runs once per GuiDraw, before its first draw, so a frame that draws nothing never calls
        // nextStratum.
        if (!started) { api.call(GuiMember.STRATUM, graphics); started = true; }
        clip(c);
    }

    private void submit(Pose p, Clip c, float x, float y, float w, float h,
            Runnable record) {
        start(c);
        // tx and ty are the pixel position of (x, y) under p. The loop builds a matrix that
        // divides pixels by scale, applies incoming and stretches the unit square by w and h, so
        // drawing 0..1 covers the w-by-h rectangle.
        double tx = p.xx()*x + p.xy()*y + p.dx();
        double ty = p.yx()*x + p.yy()*y + p.dy();
        for (int row = 0; row < 2; row++) {
            double a = incoming[row] / scale, b = incoming[row+2] / scale;
            quad[row]   = (float)((a*p.xx() + b*p.yx()) * w);
            quad[row+2] = (float)((a*p.xy() + b*p.yy()) * h);
            quad[row+4] = (float)(a*tx + b*ty + incoming[row+4]);
        }
        api.writePose(stack, quad);
        try { record.run(); }
        finally { api.writePose(stack, incoming); }
    }

    public void nativeGui(Pose p, Clip c, float x, float y,
            Consumer<Object> draw) {
        submit(p, c, x, y, 1f, 1f, () -> draw.accept(graphics));
    }

    public void fill(Pose p, Clip c, float x, float y, float w, float h,
            int argb) {
        // fill and blit draw a 1x1 unit square at the origin; submit's pose supplies position and
        // size.
        submit(p, c, x, y, w, h, () -> api.call(GuiMember.FILL, graphics,
                0, 0, 1, 1, argb));
    }

    /**
     * Prepends the incoming GUI pose to the given pose, with its translation
     * scaled to pixels.
     */
    private Pose withIncoming(Pose p) {
        // The linear part of incoming is used unscaled while its translation is multiplied by
        // scale, so with scale 2 an incoming translation of 10 adds 20 pixels.
        double a = incoming[0], b = incoming[2], c = incoming[1], d = incoming[3];
        return new Pose(a*p.xx()+b*p.yx(), a*p.xy()+b*p.yy(),
                a*p.dx()+b*p.dy()+incoming[4]*scale,
                c*p.xx()+d*p.yx(), c*p.xy()+d*p.yy(),
                c*p.dx()+d*p.dy()+incoming[5]*scale);
    }

    public boolean analyticFill(Pose pose, Clip clip, UiFill fill) {
        start(clip);
        return shapes.submit(graphics, scale, withIncoming(pose), fill);
    }
    public boolean analyticShadow(Pose pose, Clip clip, UiShadow shadow) {
        start(clip);
        return shapes.submitShadow(graphics, scale, withIncoming(pose), shadow);
    }

    public void blit(Pose p, Clip c, Object texture,
            int atlasWidth, int atlasHeight, int u, int v, int regionWidth,
            int regionHeight, float x, float y, float width,
            float height, int tint) {
        submit(p, c, x, y, width, height, () -> api.call(GuiMember.BLIT,
                graphics, pipeline, texture, 0, 0, (float)u,
                (float)v, 1, 1, regionWidth, regionHeight,
                atlasWidth, atlasHeight, tint));
    }

    /**
     * Mc12111Renderer.end calls this, so no scissor outlives the canvas.
     */
    void finish() { clip(full); }
}
