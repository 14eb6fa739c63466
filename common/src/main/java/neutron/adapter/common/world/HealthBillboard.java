/*
 * Paints one health label in the world, facing the camera like a name tag: the label text in the
 * UI's bold face, then a full heart sprite, centred above the entity at the given height. hook
 * observes LivingEntityRenderer.render on return, where the PoseStack stands at the entity; the
 * values are the render state (the entity on 1.20.1), the PoseStack, the buffer source and the
 * packed light. Text glyphs come from UiResources atlases uploaded through the TextureStore;
 * release retires them. Both are drawn as text render type quads, in the old vertex API on 1.20.1
 * and the new one later.
 */
package neutron.adapter.common.world;

import java.awt.Font;
import java.lang.invoke.MethodHandle;
import java.util.List;

import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.events.HookSpec;
import neutron.core.render.GlyphBatch;
import neutron.core.render.TextureStore;
import neutron.core.render.UiResources;
import neutron.core.render.health.HealthDisplay;
import neutron.spi.port.HealthIndicatorAccess;

/** World-space health labels. */
final class HealthBillboard {
    private static final String EVENT = "health-billboard";
    private static final String RENDER = "net/minecraft/client/renderer/";
    private static final String VERTEX = "com/mojang/blaze3d/vertex/";
    private static final String STACK = "L" + VERTEX + "PoseStack;";
    private static final String BUFFERS = "L" + RENDER + "MultiBufferSource;";
    private static final String CONSUMER = "L" + VERTEX + "VertexConsumer;";
    /** World units per label unit, as for name tags. */
    private static final float SCALE = 0.025F;
    /** Text size and heart edge in label units, with the gap between them. */
    private static final float SIZE = 9, GAP = 1;
    /** Glyphs are rasterized at this multiple of their size, so they stay sharp up close. */
    private static final float RASTER = 4;

    private final Object client;
    private final HealthTextures textures;
    private final TextureStore store;
    private final UiResources resources;
    /** True on 1.20.1: matrix vertices closed by endVertex, and a camera turned half round. */
    private final boolean oldVertices;
    private final MethodHandle dispatcher, orientation;
    private final MethodHandle push, pop, translate, rotate, scale, last, matrix;
    private final MethodHandle buffer, text, vertex, color, uv, light, end;

    /**
     * The hook's site count depends on the loader: Forge's LivingEntityRenderer.render also
     * returns early when its pre-render event is cancelled, which draws the label as well.
     */
    static HookSpec hook(String release, boolean forge, HookSpec.Observer observer) {
        boolean numeric = release.equals("1.20.1");
        String symbol = RENDER + "entity/LivingEntityRenderer#render(" + (numeric
                ? "Lnet/minecraft/world/entity/LivingEntity;FF"
                : "L" + RENDER + "entity/state/LivingEntityRenderState;") + STACK + BUFFERS + "I)V";
        return new HookSpec(EVENT, symbol, HookSpec.Site.NORMAL_RETURNS, forge ? 2 : 1,
                numeric ? List.of(0, 3, 4, 5) : List.of(0, 1, 2, 3), false, observer);
    }

    HealthBillboard(String release, MemberBindings b, Object client, HealthTextures textures, TextureStore store) {
        this.client = client;
        this.textures = textures;
        this.store = store;
        resources = new UiResources(HealthBillboard.class.getClassLoader(), store);
        oldVertices = release.equals("1.20.1");
        String entities = RENDER + "entity/EntityRenderDispatcher";
        dispatcher = b.bind("net/minecraft/client/Minecraft#getEntityRenderDispatcher()L" + entities + ";",
                MemberBindings.Kind.VIRTUAL);
        orientation = b.bind(entities + "#cameraOrientation()Lorg/joml/Quaternionf;", MemberBindings.Kind.VIRTUAL);
        String stack = VERTEX + "PoseStack#";
        push = b.bind(stack + "pushPose()V", MemberBindings.Kind.VIRTUAL);
        pop = b.bind(stack + "popPose()V", MemberBindings.Kind.VIRTUAL);
        translate = b.bind(stack + "translate(DDD)V", MemberBindings.Kind.VIRTUAL);
        rotate = b.bind(stack + "mulPose(Lorg/joml/Quaternionf;)V", MemberBindings.Kind.VIRTUAL);
        scale = b.bind(stack + "scale(FFF)V", MemberBindings.Kind.VIRTUAL);
        last = b.bind(stack + "last()L" + VERTEX + "PoseStack$Pose;", MemberBindings.Kind.VIRTUAL);
        buffer = b.bind(RENDER + "MultiBufferSource#getBuffer(L" + RENDER + "RenderType;)" + CONSUMER,
                MemberBindings.Kind.VIRTUAL);
        text = b.bind(RENDER + "RenderType#text(Lnet/minecraft/resources/ResourceLocation;)L" + RENDER
                + "RenderType;", MemberBindings.Kind.STATIC);
        String consumer = VERTEX + "VertexConsumer#";
        if (oldVertices) {
            matrix = b.bind(VERTEX + "PoseStack$Pose#pose()Lorg/joml/Matrix4f;", MemberBindings.Kind.VIRTUAL);
            vertex = b.bind(consumer + "vertex(Lorg/joml/Matrix4f;FFF)" + CONSUMER, MemberBindings.Kind.VIRTUAL);
            color = b.bind(consumer + "color(I)" + CONSUMER, MemberBindings.Kind.VIRTUAL);
            uv = b.bind(consumer + "uv(FF)" + CONSUMER, MemberBindings.Kind.VIRTUAL);
            light = b.bind(consumer + "uv2(I)" + CONSUMER, MemberBindings.Kind.VIRTUAL);
            end = b.bind(consumer + "endVertex()V", MemberBindings.Kind.VIRTUAL);
        } else {
            matrix = null;
            vertex = b.bind(consumer + "addVertex(L" + VERTEX + "PoseStack$Pose;FFF)" + CONSUMER,
                    MemberBindings.Kind.VIRTUAL);
            color = b.bind(consumer + "setColor(I)" + CONSUMER, MemberBindings.Kind.VIRTUAL);
            uv = b.bind(consumer + "setUv(FF)" + CONSUMER, MemberBindings.Kind.VIRTUAL);
            light = b.bind(consumer + "setLight(I)" + CONSUMER, MemberBindings.Kind.VIRTUAL);
            end = null;
        }
    }

    /**
     * Draws the label with its top edge top above the entity, in the animation's colour and
     * faded in by its opacity; a label that is still almost fully transparent is skipped.
     */
    void draw(Object[] args, double top, HealthIndicatorAccess.Label label, HealthDisplay.Animation animation) {
        long now = System.nanoTime();
        float opacity = animation.opacity(now);
        int argb = animation.color(now);
        int alpha = Math.round((argb >>> 24) * opacity);
        if (alpha < 4) return;
        int tint = alpha << 24 | argb & 0xFFFFFF;
        Object stack = args[1], buffers = args[2];
        int packed = (Integer) args[3];
        Font font = resources.font("bold", SIZE);
        float width = resources.textWidth(font, label.text());
        // Text, gap and heart together are centred on the entity.
        float left = -(width + GAP + SIZE) / 2;
        MemberBindings.call(push, stack);
        try {
            MemberBindings.call(translate, stack, 0.0, top, 0.0);
            MemberBindings.call(rotate, stack, MemberBindings.call(orientation, MemberBindings.call(dispatcher, client)));
            // The 1.20.1 camera orientation faces the other way, so x is mirrored there as it is
            // for that release's name tags.
            MemberBindings.call(scale, stack, oldVertices ? -SCALE : SCALE, -SCALE, SCALE);
            Object pose = MemberBindings.call(last, stack);
            Object at = oldVertices ? MemberBindings.call(matrix, pose) : pose;
            resources.drawText((texture, w, h, batch) -> {
                Object sink = sink(buffers, store.identifier(texture));
                for (GlyphBatch.Quad q : batch) {
                    quad(sink, at, q.x, q.y, q.width, q.height, (float) q.u / w, (float) q.v / h,
                            (float) (q.u + q.inkWidth) / w, (float) (q.v + q.inkHeight) / h, q.argb, packed);
                }
            }, font, label.text(), left, resources.baseline(font, SIZE), RASTER, tint, tint, false);
            HealthTextures.Region heart = textures.region(HealthIndicatorAccess.Heart.FULL);
            float u = (float) heart.u() / heart.width(), v = (float) heart.v() / heart.height();
            quad(sink(buffers, heart.texture()), at, left + width + GAP, 0, SIZE, SIZE, u, v,
                    u + SIZE / heart.width(), v + SIZE / heart.height(), alpha << 24 | 0xFFFFFF, packed);
        } finally {
            MemberBindings.call(pop, stack);
        }
    }

    private Object sink(Object buffers, Object texture) {
        return MemberBindings.call(buffer, buffers, MemberBindings.call(text, texture));
    }

    /** One textured quad in label units, corners in the order the game's glyphs use. */
    private void quad(Object sink, Object at, float x, float y, float w, float h, float u0, float v0, float u1,
                      float v1, int argb, int packed) {
        corner(sink, at, x, y, u0, v0, argb, packed);
        corner(sink, at, x, y + h, u0, v1, argb, packed);
        corner(sink, at, x + w, y + h, u1, v1, argb, packed);
        corner(sink, at, x + w, y, u1, v0, argb, packed);
    }

    private void corner(Object sink, Object at, float x, float y, float u, float v, int argb, int packed) {
        // The old API wants position, colour, texture and light in the format's order.
        Object next = MemberBindings.call(vertex, sink, at, x, y, 0F);
        next = MemberBindings.call(color, next, argb);
        next = MemberBindings.call(uv, next, u, v);
        next = MemberBindings.call(light, next, packed);
        if (oldVertices) MemberBindings.call(end, next);
    }

    /** Retires the glyph atlases; they are uploaded again when a label next draws. */
    void release() {
        resources.clear();
    }
}
