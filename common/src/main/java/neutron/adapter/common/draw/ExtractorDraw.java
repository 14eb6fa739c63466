/*
 * Implements UiSubmission on a host GUI graphics object whose methods arrive as MethodHandles.
 * Every primitive is drawn as a unit square. clipped pushes the graphics' matrix stack, resets it
 * and applies a scissor, and setQuad loads a matrix that maps the unit square onto the target
 * rectangle under the pose. The bound fill or blit call then draws at (0,0) to (1,1). Analytic
 * fills and shadows go to an optional ShapeSubmission instead, inside the same clip.
 */
package neutron.adapter.common.draw;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.function.Consumer;

import neutron.adapter.common.binding.MemberBindings;
import neutron.core.render.GlyphBatch;
import neutron.core.render.UiFill;
import neutron.core.render.UiShadow;
import neutron.core.render.UiSubmission;

/** Raw unit-quad adapter over MethodHandle bindings to the drawing extractor. */
public final class ExtractorDraw implements UiSubmission {
    /**
     * Receives analytic shapes with the raw graphics object, the scale and the pose; its result is
     * what analyticFill and analyticShadow return.
     */
    public interface ShapeSubmission {
        boolean submit(
            Object graphics, double scale, UiSubmission.Pose pose, UiFill fill
        );

        boolean submitShadow(
            Object graphics, double scale, UiSubmission.Pose pose,
            UiShadow shadow
        );
    }

    /**
     * Handles shared by many ExtractorDraw instances; push, pop, identity, set and the element
     * getters are looked up on whatever type the pose handle returns.
     */
    public static final class Bindings {
        private final MethodHandle pose;
        private final MethodHandle fill;
        private final MethodHandle blit;
        private final MethodHandle clip;
        private final MethodHandle unclip;
        private final MethodHandle push;
        private final MethodHandle pop;
        private final MethodHandle identity;
        private final MethodHandle set;
        private final MethodHandle[] elements;
        private final Object pipeline;

        public Bindings(
            MethodHandle pose, MethodHandle fill, MethodHandle blit,
            MethodHandle clip, MethodHandle unclip, Object pipeline
        ) throws ReflectiveOperationException {
            this.pose = pose;
            this.fill = fill;
            this.blit = blit;
            this.clip = clip;
            this.unclip = unclip;
            this.pipeline = pipeline;
            Class<?> stack = pose.type().returnType();
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            push = lookup.unreflect(stack.getMethod("pushMatrix"));
            pop = lookup.unreflect(stack.getMethod("popMatrix"));
            identity = lookup.unreflect(stack.getMethod("identity"));
            set = lookup.unreflect(stack.getMethod(
                "set", float.class, float.class, float.class, float.class,
                float.class, float.class
            ));
            // Six element getters, read in the listed order; callerPose passes their values to
            // Pose.fromGui in that same order.
            elements = new MethodHandle[6];
            String[] matrixElements = {
                "m00", "m10", "m20", "m01", "m11", "m21"
            };
            for (int i = 0; i < elements.length; i++) {
                elements[i] = lookup.unreflect(stack.getMethod(matrixElements[i]));
            }
        }

        /**
         * Without a ShapeSubmission, analyticFill and analyticShadow always return false.
         */
        public ExtractorDraw draw(Object graphics, double scale) {
            return draw(graphics, scale, null);
        }

        public ExtractorDraw draw(
            Object graphics, double scale, ShapeSubmission shapes
        ) {
            return draw(graphics, scale, shapes, false);
        }

        /**
         * With callerPose true the root pose is read from the graphics' stack now; otherwise the
         * default from UiSubmission is used.
         */
        public ExtractorDraw draw(
            Object graphics, double scale, ShapeSubmission shapes,
            boolean callerPose
        ) {
            return new ExtractorDraw(
                this, graphics, scale, shapes, callerPose
            );
        }

        private UiSubmission.Pose callerPose(Object stack, double scale) {
            // Each getter returns a boxed Float through MemberBindings.call, which is unboxed
            // here.
            return UiSubmission.Pose.fromGui(
                ((Float) MemberBindings.call(elements[0], stack)).floatValue(),
                ((Float) MemberBindings.call(elements[1], stack)).floatValue(),
                ((Float) MemberBindings.call(elements[2], stack)).floatValue(),
                ((Float) MemberBindings.call(elements[3], stack)).floatValue(),
                ((Float) MemberBindings.call(elements[4], stack)).floatValue(),
                ((Float) MemberBindings.call(elements[5], stack)).floatValue(),
                scale
            );
        }
    }

    private final Bindings api;
    private final Object graphics;
    private final Object stack;
    private final double scale;
    private final ShapeSubmission shapes;
    /**
     * Read once at construction, before any push or set changes the stack.
     */
    private final UiSubmission.Pose root;

    private ExtractorDraw(
        Bindings api, Object graphics, double scale, ShapeSubmission shapes,
        boolean callerPose
    ) {
        this.shapes = shapes;
        this.api = api;
        this.graphics = graphics;
        // The stack object is fetched once and reused for every push, set and pop made through
        // this instance.
        this.stack = MemberBindings.call(api.pose, graphics);
        this.scale = scale;
        this.root = callerPose
            ? api.callerPose(stack, scale) : UiSubmission.super.rootPose();
    }

    @Override public UiSubmission.Pose rootPose() { return root; }

    public void nativeGui(
        UiSubmission.Pose pose, UiSubmission.Clip clip, float x, float y,
        Consumer<Object> draw
    ) {
        // A 1 by 1 quad moves the callback's origin to (x, y) and leaves its units scaled only by
        // the pose and scale.
        quad(pose, clip, x, y, 1f, 1f, () -> draw.accept(graphics));
    }

    public void fill(
        UiSubmission.Pose pose, Clip clip, float x, float y, float w, float h,
        int argb
    ) {
        // Fills the unit rectangle (0,0) to (1,1); the matrix from setQuad stretches it to w by h.
        quad(pose, clip, x, y, w, h, () -> MemberBindings.call(
            api.fill, graphics, 0, 0, 1, 1, argb
        ));
    }

    public boolean analyticFill(
        UiSubmission.Pose pose, Clip clip, UiFill fill
    ) {
        // Analytic shapes skip setQuad, so the stack stays at identity inside the clip and the
        // pose travels with the shape.
        if (shapes == null) return false;
        // A one-element array carries the lambda's result out of clipped.
        boolean[] submitted = {false};
        clipped(
            clip, () -> submitted[0] = shapes.submit(
                graphics, scale, pose, fill
            )
        );
        return submitted[0];
    }

    public boolean analyticShadow(
        UiSubmission.Pose pose, Clip clip, UiShadow shadow
    ) {
        if (shapes == null) return false;
        boolean[] submitted = {false};
        clipped(
            clip, () -> submitted[0] = shapes.submitShadow(
                graphics, scale, pose, shadow
            )
        );
        return submitted[0];
    }

    public void blit(
        UiSubmission.Pose pose, Clip clip, Object handle, int tw, int th,
        int u, int v, int sw, int sh, float x, float y, float w, float h,
        int tint
    ) {
        quad(pose, clip, x, y, w, h, () -> blitUnit(
            handle, tw, th, u, v, sw, sh, tint
        ));
    }

    public void blitGlyphs(
        UiSubmission.Pose pose, Clip clip, Object handle, int tw, int th,
        GlyphBatch batch
    ) {
        // An empty batch returns before any push or clip.
        if (batch.isEmpty()) return;
        // One push and one clip cover the whole batch; each glyph only reloads the matrix before
        // its blit.
        clipped(clip, () -> {
            for (GlyphBatch.Quad glyph : batch) {
                setQuad(pose, glyph.x, glyph.y, glyph.width, glyph.height);
                blitUnit(
                    handle, tw, th, glyph.u, glyph.v, glyph.inkWidth,
                    glyph.inkHeight, glyph.argb
                );
            }
        });
    }

    private void blitUnit(
        Object handle, int tw, int th, int u, int v, int sw, int sh, int tint
    ) {
        // Draws the unit destination from the texel region (u, v, sw, sh) of a tw by th texture,
        // so that region fills whatever rectangle setQuad mapped.
        MemberBindings.call(
            api.blit, graphics, api.pipeline, handle,
            0, 0, (float) u, (float) v, 1, 1, sw, sh, tw, th, tint
        );
    }

    private void quad(
        UiSubmission.Pose pose, Clip clip, float x, float y, float w,
        float h, Runnable submit
    ) {
        clipped(
            clip,
            () -> {
                setQuad(pose, x, y, w, h);
                submit.run();
            }
        );
    }

    private void setQuad(
        UiSubmission.Pose p, float x, float y, float w, float h
    ) {
        // Sends unit (0,0) to pose(x, y)/scale and unit (1,1) to pose(x+w, y+h)/scale. With an
        // identity pose, scale 2 and rect 10, 20, 4, 6, set receives 2, 0, 0, 3, 5, 10.
        MemberBindings.call(
            api.set, stack,
            (float) (p.xx() * w / scale), (float) (p.yx() * w / scale),
            (float) (p.xy() * h / scale), (float) (p.yy() * h / scale),
            (float) ((p.xx() * x + p.xy() * y + p.dx()) / scale),
            (float) ((p.yx() * x + p.yy() * y + p.dy()) / scale)
        );
    }

    private void clipped(UiSubmission.Clip clip, Runnable submit) {
        MemberBindings.call(api.push, stack);
        try {
            MemberBindings.call(api.identity, stack);
            // Clip edges are divided by scale, with left and top rounded down and right and bottom
            // rounded up so partly covered pixels stay inside. With scale 2, left 3 becomes 1 and
            // right 7 becomes 4.
            MemberBindings.call(
                api.clip, graphics,
                (int) Math.floor(clip.left() / scale),
                (int) Math.floor(clip.top() / scale),
                (int) Math.ceil(clip.right() / scale),
                (int) Math.ceil(clip.bottom() / scale)
            );
            // unclip runs only if clip succeeded, and pop always follows push, so a failing
            // submission still leaves the stack and clip balanced.
            try { submit.run(); } finally { MemberBindings.call(api.unclip, graphics); }
        } finally {
            MemberBindings.call(api.pop, stack);
        }
    }
}
