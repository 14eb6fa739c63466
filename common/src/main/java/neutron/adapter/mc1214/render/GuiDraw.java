/*
 * Draws UI primitives into the host GUI for one frame by pushing a per-draw matrix onto the host
 * pose stack that stretches a unit quad, then calling the host's fill or blit, or a native
 * callback. Each draw runs prepareClip (flush on a clip or batch change, then scissor) and then
 * prepare (push, identity, optional caller matrix, local matrix), and pops in a finally so the
 * stack stays balanced. The host's own scissor is captured lazily on the first clip change. finish
 * must run last so it can flush and give that scissor back.
 */
package neutron.adapter.mc1214.render;

import java.util.function.Consumer;
import java.util.function.Function;

import neutron.adapter.common.draw.DirectGuiShapes;
import neutron.core.render.UiFill;
import neutron.core.render.UiShadow;
import neutron.core.render.UiSubmission;

final class GuiDraw implements UiSubmission {
    /**
     * Lets a caller supply its own render-type function for an id; otherwise blit wraps a raw id
     * with GUI_TEXTURED.
     */
    record Texture(Object id, Function<Object, Object> type) {}

    private final GuiBindings api;
    private final DirectGuiShapes shapes;
    private final Mc1214Renderer.GuiFrame frame;
    private final Object graphics;
    private final Object stack;
    private final Object callerMatrix;
    private final Pose rootPose;
    private final Clip full;
    /**
     * Host scissor as x, y, width, height; only meaningful once captured is true.
     */
    private final int[] hostBox = new int[4];

    private boolean captured;
    private boolean scissoring;
    private Clip applied;
    /**
     * Identity of the kind of draw last queued: FILL, a texture id, a native callback, or null. A
     * different kind forces a flush.
     */
    private Object batch;

    GuiDraw(GuiBindings api, Mc1214Renderer.GuiFrame frame, DirectGuiShapes shapes) {
        this.shapes = shapes;
        this.api = api;
        this.frame = frame;
        this.graphics = frame.graphics();
        this.stack = api.call(GuiMember.POSE, graphics);
        // Columns 0, 4 and 12 hold the x row and columns 1, 5 and 13 the y row of the caller's
        // column-major matrix. A Matrix4f copy is kept so prepare can re-multiply it.
        if (frame.callerPose()) {
            float[] columns = api.callerMatrix(stack);
            callerMatrix = api.matrix(columns);
            rootPose = Pose.fromGui(columns[0], columns[4], columns[12], columns[1], columns[5], columns[13],
                    frame.scale());
        } else {
            callerMatrix = null;
            rootPose = UiSubmission.super.rootPose();
        }
        this.full = new Clip(0, 0, frame.pixelWidth(), frame.pixelHeight());
        this.applied = full;
    }

    @Override public Pose rootPose() {
        return rootPose;
    }

    private Pose localPose(Pose composed) {
        // prepare re-applies callerMatrix, so a pose that already includes it is made relative to
        // rootPose to avoid applying it twice.
        return callerMatrix == null ? composed : composed.relativeTo(rootPose);
    }

    /**
     * Maps the unit square onto the pose-transformed rectangle (x, y, w, h), with everything
     * divided by guiScale. Example: identity pose, x=10, y=20, w=30, h=40, guiScale 2 gives axes
     * (15, 0) and (0, 20) and translation (5, 10). Corner (1, 1) then lands at (20, 30), which is
     * (40, 60) before the division.
     */
    static float[] columns(Pose p, float x, float y, float w, float h, double guiScale) {
        return new float[]{
                (float) (p.xx() * w / guiScale), (float) (p.yx() * w / guiScale), 0, 0,
                (float) (p.xy() * h / guiScale), (float) (p.yy() * h / guiScale), 0, 0,
                0, 0, 1, 0,
                (float) ((p.xx() * x + p.xy() * y + p.dx()) / guiScale),
                (float) ((p.yx() * x + p.yy() * y + p.dy()) / guiScale), 0, 1
        };
    }

    private void prepareClip(Clip clip, Object type) {
        // Queued geometry is flushed before the scissor or batch kind changes, so it draws under
        // the state it was queued with.
        if (!applied.equals(clip) || batch != type) flush();
        if (!applied.equals(clip)) {
            if (!captured) {
                scissoring = api.hostScissor(hostBox);
                captured = true;
            }
            if (clip.equals(full)) {
                restoreClip();
            } else {
                // Clip counts from the top while GL scissor counts from the bottom. With
                // pixelHeight 600, top 100 and bottom 200 become a GL bottom of 400 and a top of
                // 500.
                int left = clip.left();
                int right = clip.right();
                int bottom = frame.pixelHeight() - clip.bottom();
                int top = frame.pixelHeight() - clip.top();
                if (scissoring) {
                    left = Math.max(left, hostBox[0]);
                    bottom = Math.max(bottom, hostBox[1]);
                    right = Math.min(right, hostBox[0] + hostBox[2]);
                    top = Math.min(top, hostBox[1] + hostBox[3]);
                }
                // An empty intersection with the host box is clamped to zero width or height
                // rather than going negative.
                api.call(GuiMember.CLIP, left, bottom, Math.max(0, right - left), Math.max(0, top - bottom));
            }
            applied = clip;
        }
        batch = type;
    }

    private void prepare(Pose p, Clip clip, Object type, float x, float y, float w, float h) {
        prepareClip(clip, type);
        // The matrix is built before the push, so a failure here leaves the stack untouched. After
        // a successful prepare exactly one pushed entry remains, and the caller must pop it.
        Object matrix = api.matrix(columns(localPose(p), x, y, w, h, frame.scale()));
        api.call(GuiMember.PUSH, stack);
        try {
            // Identity discards the inherited transform on the pushed entry; callerMatrix puts it
            // back explicitly.
            api.call(GuiMember.IDENTITY, stack);
            if (callerMatrix != null) api.call(GuiMember.MULTIPLY, stack, callerMatrix);
            api.call(GuiMember.MULTIPLY, stack, matrix);
        } catch (RuntimeException | Error e) {
            api.call(GuiMember.POP, stack);
            throw e;
        }
    }

    @Override public void nativeGui(Pose p, Clip c, float x, float y, Consumer<Object> draw) {
        // With w and h of 1 the matrix is just the pose scaled by 1/scale and moved to (x, y). The
        // callback itself serves as the batch key.
        prepare(p, c, draw, x, y, 1, 1);
        try {
            draw.accept(graphics);
        } finally {
            api.call(GuiMember.POP, stack);
        }
    }

    @Override public void fill(Pose p, Clip c, float x, float y, float w, float h, int argb) {
        // A negative determinant means the pose mirrors. Moving x to the far edge and negating w
        // reverses the winding while covering the same span: x=10, w=5 becomes x=15, w=-5, still
        // 10 to 15.
        if (p.xx() * p.yy() < p.xy() * p.yx()) {
            x += w;
            w = -w;
        }
        prepare(p, c, GuiMember.FILL, x, y, w, h);
        try {
            api.call(GuiMember.FILL, graphics, 0, 0, 1, 1, argb);
        } finally {
            api.call(GuiMember.POP, stack);
        }
    }

    @Override public boolean analyticFill(Pose pose, Clip clip, UiFill fill) {
        // A null kind differs from any queued FILL, texture or callback, so anything pending is
        // flushed before shapes draws.
        prepareClip(clip, null);
        return shapes.fill(localPose(pose), frame.scale(), callerMatrix, fill);
    }

    @Override public boolean analyticShadow(Pose pose, Clip clip, UiShadow shadow) {
        prepareClip(clip, null);
        return shapes.shadow(localPose(pose), frame.scale(), callerMatrix, shadow);
    }

    @Override
    public void blit(Pose p, Clip c, Object id, int tw, int th, int u, int v, int sw, int sh, float x, float y,
                     float w, float h, int tint) {
        // The batch key is id as passed, so consecutive blits of the same id share a batch. A raw
        // id gets a fresh Texture on every call.
        Texture texture = id instanceof Texture owned ? owned
                : new Texture(id, key -> api.call(GuiMember.GUI_TEXTURED, key));
        prepare(p, c, id, x, y, w, h);
        try {
            // Draws a 1×1 quad at the origin that the pushed matrix stretches to w×h. u and v are
            // cast to float to match BLIT's descriptor.
            api.call(GuiMember.BLIT, graphics, texture.type(), texture.id(), 0, 0, (float) u, (float) v, 1, 1, sw, sh,
                    tw, th, tint);
        } finally {
            api.call(GuiMember.POP, stack);
        }
    }

    void flush() {
        api.call(GuiMember.FLUSH, graphics);
        batch = null;
    }

    private void restoreClip() {
        api.call(GuiMember.CLIP, hostBox[0], hostBox[1], hostBox[2], hostBox[3]);
        // Setting the captured box and then disabling leaves GL as it was found when the host had
        // no scissor active.
        if (!scissoring) api.call(GuiMember.UNCLIP);
    }

    void finish() {
        try {
            if (batch != null) flush();
        } finally {
            // Runs even if the flush throws, so the host always gets its scissor back.
            if (!applied.equals(full)) {
                restoreClip();
                applied = full;
            }
        }
    }
}
