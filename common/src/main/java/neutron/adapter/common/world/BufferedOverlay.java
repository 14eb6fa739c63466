/*
 * Draws debug lines, boxes, quads and floating text through whichever vertex API the running game
 * has, chosen by the oldVertices flag given at construction. The constructor binds only the
 * handles for that API; the others stay null. hookSymbol names the DebugRenderer.render method to
 * hook. frame wraps one call's arguments in a Frame whose draw methods shift world coordinates by
 * the camera position and issue the bound calls. Line and box consumers come from
 * BufferedLineTypes, so each distinct width gets its own render type.
 */
package neutron.adapter.common.world;

import java.lang.invoke.MethodHandle;

import neutron.adapter.common.binding.MemberBindings;

/**
 * 跨版本的调试叠加绘制。旧顶点 API（矩阵 + vertex/color/normal/endVertex）与新顶点 API
 * （Pose 直传 + addVertex/setColor/setNormal）的差异一律收进这里的 {@link MethodHandle}，
 * 使调用方只需 {@code frame(args)} 后画线/盒/面/文字，不带版本分支。
 */
final class BufferedOverlay {

    private static final String RENDER = "net/minecraft/client/renderer/";
    private static final String DEBUG = RENDER + "debug/DebugRenderer#";
    private static final String VERTEX = "com/mojang/blaze3d/vertex/";
    private static final String STACK = "L" + VERTEX + "PoseStack;";
    private static final String POSE = "L" + VERTEX + "PoseStack$Pose;";
    private static final String CONSUMER = "L" + VERTEX + "VertexConsumer;";
    private static final String BUFFERS = "L" + RENDER + "MultiBufferSource;";
    private static final String TYPE = "L" + RENDER + "RenderType;";

    /**
     * Fixed at construction; it decides which handles get bound, which arguments line and quad
     * pass, and the hook signature.
     */
    private final boolean oldVertices;
    private final BufferedLineTypes lineTypes;

    /** {@code PoseStack.last()}，两种 API 都拿 Pose。 */
    private final MethodHandle last;
    /** {@code MultiBufferSource.getBuffer(RenderType)}。 */
    private final MethodHandle buffer;

    /**
     * 旧顶点 API: {@code pose()/normal()}取 Matrix4f/Matrix3f，
     *         {@code vertex(M,x,y,z)}、{@code normal(N,x,y,z)}，{@code color(int)}、{@code endVertex()}。
     * 新顶点 API:
     *         整个 {@code Pose} 直传，{@code addVertex(P,x,y,z)}、{@code setNormal(P,…)}、{@code setColor(int)}。
     */
    private final MethodHandle vertex;
    /**
     * Both APIs take the colour as one packed int, so argb is passed unchanged.
     */
    private final MethodHandle color;
    private final MethodHandle normal;
    /** 仅旧顶点 API 的 {@code endVertex()}；新 API 下为 null。 */
    private final MethodHandle end;
    /** 仅旧顶点 API 取矩阵用。 */
    private final MethodHandle poseMatrix;
    /**
     * Used only by line; quad sets no normal.
     */
    private final MethodHandle normalMatrix;

    /**
     * {@code renderLineBox(stack, consumer, minX,minY,minZ, maxX,maxY,maxZ, r,g,b,a)}。
     * 旧顶点 API 下属于 LevelRenderer，否则属于 ShapeRenderer；签名相同，只换 owner。
     */
    private final MethodHandle box;

    /** {@code DebugRenderer.renderFloatingText}。 */
    private final MethodHandle text;

    /**
     * The choice of API is not detected here; a flag that does not match the running game makes
     * the bind calls below fail for absent members.
     */
    BufferedOverlay(MemberBindings resolve, boolean oldVertices) {
        this.oldVertices = oldVertices;
        this.last = resolve.bind(VERTEX + "PoseStack#last()L" + VERTEX + "PoseStack$Pose;",
                MemberBindings.Kind.VIRTUAL);
        this.lineTypes = new BufferedLineTypes(resolve);
        this.buffer = resolve.bind(
                "net/minecraft/client/renderer/MultiBufferSource#getBuffer(L"
                        + RENDER + "RenderType;)L" + VERTEX + "VertexConsumer;",
                MemberBindings.Kind.VIRTUAL);

        String consumer = VERTEX + "VertexConsumer#";
        if (oldVertices) {
            this.poseMatrix = resolve.bind(VERTEX + "PoseStack$Pose#pose()Lorg/joml/Matrix4f;",
                    MemberBindings.Kind.VIRTUAL);
            this.normalMatrix = resolve.bind(VERTEX + "PoseStack$Pose#normal()Lorg/joml/Matrix3f;",
                    MemberBindings.Kind.VIRTUAL);
            this.vertex = resolve.bind(consumer
                            + "vertex(Lorg/joml/Matrix4f;FFF)L" + VERTEX + "VertexConsumer;",
                    MemberBindings.Kind.VIRTUAL);
            this.normal = resolve.bind(consumer
                            + "normal(Lorg/joml/Matrix3f;FFF)L" + VERTEX + "VertexConsumer;",
                    MemberBindings.Kind.VIRTUAL);
            this.color = resolve.bind(consumer + "color(I)L" + VERTEX + "VertexConsumer;",
                    MemberBindings.Kind.VIRTUAL);
            this.end = resolve.bind(consumer + "endVertex()V", MemberBindings.Kind.VIRTUAL);
        } else {
            this.vertex = resolve.bind(consumer
                            + "addVertex(L" + VERTEX + "PoseStack$Pose;FFF)L" + VERTEX + "VertexConsumer;",
                    MemberBindings.Kind.VIRTUAL);
            this.normal = resolve.bind(consumer
                            + "setNormal(L" + VERTEX + "PoseStack$Pose;FFF)L" + VERTEX + "VertexConsumer;",
                    MemberBindings.Kind.VIRTUAL);
            this.color = resolve.bind(consumer + "setColor(I)L" + VERTEX + "VertexConsumer;",
                    MemberBindings.Kind.VIRTUAL);
            this.end = null;
            this.poseMatrix = null;
            this.normalMatrix = null;
        }

        // Only the owning class differs; both are bound with the same static descriptor.
        String box2 = oldVertices ? "LevelRenderer" : "ShapeRenderer";
        this.box = resolve.bind(RENDER + box2 + "#renderLineBox(" + STACK + CONSUMER
                        + "DDDDDDFFFF)V",
                MemberBindings.Kind.STATIC);
        // Arguments: stack, buffers, text, x, y, z as doubles, packed colour, scale, a boolean, a
        // float and a boolean.
        this.text = resolve.bind(DEBUG + "renderFloatingText(" + STACK + BUFFERS
                        + "Ljava/lang/String;DDDIFZFZ)V",
                MemberBindings.Kind.STATIC);
    }

    /** {@code DebugRenderer.render} 的挂钩符号；新顶点 API 下多一个 Frustum 参数。 */
    String hookSymbol() {
        // With the new API an extra Frustum parameter sits between the PoseStack and the buffer
        // source.
        String frustum = oldVertices ? "" : "Lnet/minecraft/client/renderer/culling/Frustum;";
        return DEBUG + "render(" + STACK + frustum
                + "Lnet/minecraft/client/renderer/MultiBufferSource$BufferSource;DDD)V";
    }

    /**
     * 由挂钩参数（PoseStack、BufferSource、相机 x/y/z）构造一帧作用域；draw* 即无版本分支。
     */
    OverlayFrame frame(Object[] args) {
        // args[0] is the PoseStack, args[1] the buffer source, args[2..4] the camera x, y and z as
        // boxed Doubles; a null or non-Double there fails on the cast before any drawing.
        return new Frame(args[0], args[1], (Double) args[2], (Double) args[3], (Double) args[4]);
    }

    /** 一帧内对本次调用的 PoseStack/BufferSource 与相机偏移的绑定，把几何原语翻成本版调用。 */
    private final class Frame implements OverlayFrame {
        private final Object stack;
        private final Object buffers;
        private final double cameraX;
        private final double cameraY;
        private final double cameraZ;

        Frame(Object stack, Object buffers, double cameraX, double cameraY, double cameraZ) {
            this.stack = stack;
            this.buffers = buffers;
            this.cameraX = cameraX;
            this.cameraY = cameraY;
            this.cameraZ = cameraZ;
        }

        /**
         * Each width maps to its own cached render type, so lines of different widths go to
         * separate buffers.
         */
        private Object lineConsumer(float width) throws Throwable {
            return buffer.invoke(buffers, lineTypes.get(width));
        }

        @Override
        public void line(double fromX, double fromY, double fromZ, double toX, double toY,
                         double toZ, int argb, float width) throws Throwable {
            // The normal is the unit direction from start to end, shared by both vertices.
            double dx = toX - fromX;
            double dy = toY - fromY;
            double dz = toZ - fromZ;
            // Nested hypot gives sqrt(dx²+dy²+dz²); for a delta of (3, 4, 12) the length is 13 and
            // the normal is (3/13, 4/13, 12/13). A zero-length segment gives 0/0, so every normal
            // component is NaN.
            double length = Math.hypot(Math.hypot(dx, dy), dz);
            float nx = (float) (dx / length);
            float ny = (float) (dy / length);
            float nz = (float) (dz / length);
            Object line = lineConsumer(width);
            Object pose = last.invoke(stack);
            // The old API takes a Matrix4f for positions and a Matrix3f for normals; the new one
            // takes the Pose itself for both.
            Object matrix = oldVertices ? poseMatrix.invoke(pose) : pose;
            Object norms = oldVertices ? normalMatrix.invoke(pose) : pose;
            // Two consecutive vertices form one segment in the line buffer.
            endpoint(line, matrix, norms, fromX, fromY, fromZ, argb, nx, ny, nz);
            endpoint(line, matrix, norms, toX, toY, toZ, argb, nx, ny, nz);
        }

        private void endpoint(Object line, Object matrix, Object norms, double x, double y, double z,
                              int argb, float nx, float ny, float nz) throws Throwable {
            // The camera offset is subtracted in double before narrowing to float, so positions
            // far from the origin keep precision near the camera.
            Object v = vertex.invoke(line, matrix, (float) (x - cameraX),
                    (float) (y - cameraY), (float) (z - cameraZ));
            v = color.invoke(v, argb);
            v = normal.invoke(v, norms, nx, ny, nz);
            // Only the old API needs each vertex closed explicitly; the new one has no end call.
            if (oldVertices) end.invoke(v);
        }

        @Override
        public void box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
                        int argb, float width) throws Throwable {
            // 世界坐标平移到相机相对坐标，颜色拆成 r/g/b/a 分量。
            Object line = lineConsumer(width);
            // For argb 0x80FF4020 this passes r=1.0, g=64/255≈0.25, b=32/255≈0.13 and
            // a=128/255≈0.50.
            box.invoke(stack, line,
                    minX - cameraX, minY - cameraY, minZ - cameraZ,
                    maxX - cameraX, maxY - cameraY, maxZ - cameraZ,
                    ((argb >>> 16) & 0xFF) / 255.0F, ((argb >>> 8) & 0xFF) / 255.0F,
                    (argb & 0xFF) / 255.0F, (argb >>> 24) / 255.0F);
        }

        @Override
        public void quad(QuadBindings style, double[][] corners, int argb) throws Throwable {
            // The render type comes from the style's handle. Vertices get only a position and a
            // colour, so that type's format must need no normal. Each corner needs at least three
            // values, and the buffer's mode decides how corners are grouped.
            Object sink = buffer.invoke(buffers, style.quads.invoke());
            Object pose = last.invoke(stack);
            Object matrix = oldVertices ? poseMatrix.invoke(pose) : pose;
            for (double[] c : corners) {
                Object v = vertex.invoke(sink, matrix, (float) (c[0] - cameraX),
                        (float) (c[1] - cameraY), (float) (c[2] - cameraZ));
                // The returned consumer is not needed here, since no normal follows.
                color.invoke(v, argb);
                if (oldVertices) end.invoke(v);
            }
        }

        @Override
        public void text(MarkerLabel style, String label, double[] worldPos, int argb, float scale)
                throws Throwable {
            // 文字略微下移后居中绘制，不透深度。
            text.invoke(stack, buffers, label, worldPos[0],
                    worldPos[1] - 0.07F, worldPos[2], argb,
                    scale, true, 0.0F, false);
        }

        @Override
        public void billboard(String label, double x, double y, double z, int argb) throws Throwable {
            // 几乎完全透明时不绘制。
            if (argb >>> 24 < 4) return;
            // Same call as text, but with a fixed scale of 0.02.
            text.invoke(stack, buffers, label, x, y - 0.07F, z,
                    argb, 0.02f, true, 0.0F, false);
        }
    }
}
