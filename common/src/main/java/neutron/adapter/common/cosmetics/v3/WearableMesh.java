/*
 * Holds groups of four vertices tied to a body anchor and a texture, and builds them from an
 * emitter. capture feeds the emitter a sink that rotates each vertex about the vertical axis by
 * the yaw, offsets it and forces it opaque. The sink starts a new mesh whenever the material or
 * blend changes, so consecutive runs become separate meshes.
 */
package neutron.adapter.common.cosmetics.v3;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

public record WearableMesh(WearableMesh.Anchor anchor, Object textureId, boolean translucent, int overlay, List<WearableMesh.Vertex> quads) {
    public enum Anchor { HEAD, BODY, LEFT_ARM, RIGHT_ARM }

    public record Vertex(float x, float y, float z, float u, float v, float nx, float ny, float nz, int color) {
        public Vertex {
            // Rejects NaN and infinite coordinates, uv and normals; color is not checked.
            if (!(Float.isFinite(x) && Float.isFinite(y) && Float.isFinite(z) &&
                    Float.isFinite(u) && Float.isFinite(v) && Float.isFinite(nx) &&
                    Float.isFinite(ny) && Float.isFinite(nz)))
                throw new IllegalArgumentException("Non-finite cosmetic vertex");
        }
    }

    @FunctionalInterface
    public interface VertexSink {
        void vertex(float x, float y, float z, float nx, float ny, float nz,
                    float u, float v, int rgb, boolean textured);
    }

    public WearableMesh {
        Objects.requireNonNull(anchor);
        Objects.requireNonNull(textureId);
        // The copy detaches the mesh from the caller's list, which capture clears right
        // afterwards, and rejects null vertices.
        quads = List.copyOf(quads);
        if (quads.isEmpty() || quads.size() % 4 != 0) throw new IllegalArgumentException("Expected complete quads");
    }

    public static List<WearableMesh> capture(
            Anchor anchor, float dx, float dy, float dz, float yawDegrees,
            Object texture, Object white, boolean translucent, int overlay,
            Consumer<VertexSink> emitter) {
        var yaw = Math.toRadians(yawDegrees);
        var cos = (float) Math.cos(yaw);
        var sin = (float) Math.sin(yaw);
        class Batch implements VertexSink {
            final List<WearableMesh> meshes = new ArrayList<>();
            final List<Vertex> vertices = new ArrayList<>();
            Object material;
            boolean blend;

            void finish() {
                if (!vertices.isEmpty()) {
                    meshes.add(new WearableMesh(anchor, material, blend, overlay, vertices));
                    vertices.clear();
                }
            }

            @Override
            public void vertex(float x, float y, float z, float nx, float ny, float nz,
                               float u, float v, int rgb, boolean textured) {
                // Untextured vertices use white and never blend. The first vertex always starts a
                // batch because material begins null.
                var next = Objects.requireNonNull(textured ? texture : white, "Missing wearable texture");
                var nextBlend = textured && translucent;
                if (!next.equals(material) || nextBlend != blend) {
                    finish();
                    material = next;
                    blend = nextBlend;
                }
                // Yaw 90 gives sin 1 and cos near 0, so local (1, 0, 0) moves to (dx, dy, dz - 1);
                // normals turn the same way without the offset.
                vertices.add(new Vertex(dx + cos * x + sin * z, dy + y, dz - sin * x + cos * z,
                        u, v, cos * nx + sin * nz, ny, -sin * nx + cos * nz, 0xff_000000 | rgb));
            }
        }
        var batch = new Batch();
        emitter.accept(batch);
        // Flushes the last run; each run must hold a multiple of four vertices or the record
        // constructor throws.
        batch.finish();
        return List.copyOf(batch.meshes);
    }
}
