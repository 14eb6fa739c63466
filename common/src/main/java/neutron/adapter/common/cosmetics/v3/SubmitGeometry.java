/*
 * Draws wearable meshes through the game's ordered submit collector, using handles resolved once
 * at construction. draw optionally reads the layer's parent model to attach each mesh to a
 * humanoid part, picks a render type per mesh, wraps a per-mesh vertex writer as the collector's
 * geometry callback and submits it under a pushed, transformed and scaled pose. Writer holds the
 * vertex consumer handles and emits every vertex of a mesh when that callback runs.
 */
package neutron.adapter.common.cosmetics.v3;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandleProxies;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.EnumMap;
import java.util.List;

final class SubmitGeometry {
    private final MethodHandle model, root, visible, transform, push, pop, scale;
    private final MethodHandle cutout, translucent, submit, write;
    private final Class<?> callback;
    /**
     * One part field per anchor, read from the parent model when a layer is given.
     */
    private final EnumMap<WearableMesh.Anchor, MethodHandle> anchors =
            new EnumMap<>(WearableMesh.Anchor.class);

    SubmitGeometry(GameSymbols g, boolean old) throws ReflectiveOperationException {
        model = g.method("net/minecraft/client/renderer/entity/layers/RenderLayer#" +
                "getParentModel()" + GameSymbols.ref("net/minecraft/client/model/EntityModel"));
        root = g.method("net/minecraft/client/model/Model#root()" +
                GameSymbols.ref("net/minecraft/client/model/geom/ModelPart"));
        visible = g.field("net/minecraft/client/model/geom/ModelPart#visible");
        transform = g.method("net/minecraft/client/model/geom/ModelPart#translateAndRotate(" +
                GameSymbols.ref("com/mojang/blaze3d/vertex/PoseStack") + ")V");
        var humanoid = "net/minecraft/client/model/HumanoidModel#";
        anchors.put(WearableMesh.Anchor.HEAD, g.field(humanoid + "head"));
        anchors.put(WearableMesh.Anchor.BODY, g.field(humanoid + "body"));
        anchors.put(WearableMesh.Anchor.LEFT_ARM, g.field(humanoid + "leftArm"));
        anchors.put(WearableMesh.Anchor.RIGHT_ARM, g.field(humanoid + "rightArm"));
        push = g.method("com/mojang/blaze3d/vertex/PoseStack#pushPose()V");
        pop = g.method("com/mojang/blaze3d/vertex/PoseStack#popPose()V");
        scale = g.method("com/mojang/blaze3d/vertex/PoseStack#scale(FFF)V");
        var material = "net/minecraft/client/renderer/rendertype/RenderType";
        var factory = "(" + GameSymbols.ref("net/minecraft/resources/Identifier") + ")" + GameSymbols.ref(material);
        // old selects entityCutoutNoCull instead of entityCutout; both take an Identifier and
        // return a RenderType.
        cutout = g.method(material + "s#" + (old ? "entityCutoutNoCull" : "entityCutout") + factory);
        translucent = g.method(material + "s#entityTranslucent" + factory);
        submit = g.method("net/minecraft/client/renderer/OrderedSubmitNodeCollector#submitCustomGeometry(" +
                GameSymbols.ref("com/mojang/blaze3d/vertex/PoseStack") + GameSymbols.ref(material) +
                GameSymbols.ref("net/minecraft/client/renderer/SubmitNodeCollector$CustomGeometryRenderer") + ")V");
        callback = g.type("net/minecraft/client/renderer/SubmitNodeCollector$CustomGeometryRenderer");
        g.method("net/minecraft/client/renderer/SubmitNodeCollector$CustomGeometryRenderer#render(" +
                GameSymbols.ref("com/mojang/blaze3d/vertex/PoseStack$Pose") +
                GameSymbols.ref("com/mojang/blaze3d/vertex/VertexConsumer") + ")V");
        // A lookup in this class can reach Writer's private draw because nested classes are
        // nestmates; binding the writer leaves the type (WearableMesh, int, Object, Object)void.
        write = MethodHandles.lookup().findVirtual(Writer.class, "draw", MethodType.methodType(void.class,
                WearableMesh.class, int.class, Object.class, Object.class)).bindTo(new Writer(g));
    }

    /**
     * A null layer skips the model, so meshes are drawn unanchored in the given pose with no
     * visibility checks. Returns whether at least one mesh was submitted, which is false for an
     * empty list or a hidden root.
     */
    boolean draw(Object layer, Object pose, Object collector, int light,
                 List<WearableMesh> meshes) throws Throwable {
        var parent = layer == null ? null : (Object) model.invoke(layer);
        var base = layer == null ? null : (Object) root.invoke(parent);
        // With a layer, a missing or hidden root hides every mesh.
        if (layer != null && (base == null || !(boolean) visible.invoke(base))) return false;
        var drawn = false;
        for (var mesh : meshes) {
            var part = parent == null ? null : (Object) anchors.get(mesh.anchor()).invoke(parent);
            // A missing or hidden anchor part skips only this mesh.
            if (layer != null && (part == null || !(boolean) visible.invoke(part))) continue;
            var material = (Object) (mesh.translucent() ? translucent : cutout).invoke(mesh.textureId());
            // Fixing mesh and light leaves (pose, buffer)void, which asInterfaceInstance adapts to
            // the callback interface's single abstract method.
            var captured = MethodHandles.insertArguments(write, 0, mesh, light);
            var node = MethodHandleProxies.asInterfaceInstance(callback, captured);
            // The pop in finally keeps the pose stack balanced even when a transform or submit
            // throws.
            push.invoke(pose);
            try {
                if (part != null) {
                    // Root transform first, then the part's, so the mesh follows the part as posed
                    // within the model.
                    transform.invoke(base, pose);
                    transform.invoke(part, pose);
                }
                // Scales by 1/16, so a vertex at x = 16 lands at 1.0 in the pose's units.
                scale.invoke(pose, 0.0625F, 0.0625F, 0.0625F);
                submit.invoke(collector, pose, material, node);
                drawn = true;
            } finally {
                pop.invoke(pose);
            }
        }
        return drawn;
    }

    private static final class Writer {
        private final MethodHandle vertex, color, uv, overlay, lighting, normal;

        Writer(GameSymbols g) throws ReflectiveOperationException {
            var posed = "(" + GameSymbols.ref("com/mojang/blaze3d/vertex/PoseStack$Pose") + "FFF)" +
                    GameSymbols.ref("com/mojang/blaze3d/vertex/VertexConsumer");
            vertex = g.method("com/mojang/blaze3d/vertex/VertexConsumer#addVertex" + posed);
            color = g.method("com/mojang/blaze3d/vertex/VertexConsumer#setColor(I)" +
                    GameSymbols.ref("com/mojang/blaze3d/vertex/VertexConsumer"));
            uv = g.method("com/mojang/blaze3d/vertex/VertexConsumer#setUv(FF)" +
                    GameSymbols.ref("com/mojang/blaze3d/vertex/VertexConsumer"));
            overlay = g.method("com/mojang/blaze3d/vertex/VertexConsumer#setOverlay(I)" +
                    GameSymbols.ref("com/mojang/blaze3d/vertex/VertexConsumer"));
            lighting = g.method("com/mojang/blaze3d/vertex/VertexConsumer#setLight(I)" +
                    GameSymbols.ref("com/mojang/blaze3d/vertex/VertexConsumer"));
            normal = g.method("com/mojang/blaze3d/vertex/VertexConsumer#setNormal" + posed);
        }

        /**
         * Each setter returns the consumer used by the next call. Every vertex gets a position and
         * a normal that both take the pose, plus its color and uv, the mesh's overlay and the
         * given light.
         */
        private void draw(WearableMesh mesh, int light, Object pose, Object buffer) throws Throwable {
            for (var v : mesh.quads()) {
                var out = (Object) vertex.invoke(buffer, pose, (float) v.x(), (float) v.y(), (float) v.z());
                out = (Object) color.invoke(out, v.color());
                out = (Object) uv.invoke(out, (float) v.u(), (float) v.v());
                out = (Object) overlay.invoke(out, mesh.overlay());
                out = (Object) lighting.invoke(out, light);
                normal.invoke(out, pose, (float) v.nx(), (float) v.ny(), (float) v.nz());
            }
        }
    }
}
