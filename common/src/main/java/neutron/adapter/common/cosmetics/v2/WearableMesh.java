/*
 * Describes cosmetic geometry as lists of four-vertex quads tied to a body anchor. capture turns a
 * CosmeticGeometry snapshot into meshes by streaming its vertices into a Builder. The Builder
 * rotates and offsets each vertex and splits the stream into runs of textured and untextured
 * vertices, and each run becomes one mesh. fromTriangles adapts triangle lists to the same quad
 * layout.
 */
package neutron.adapter.common.cosmetics.v2;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import neutron.spi.port.CosmeticGeometry;

/**
 * Backend-neutral description of one body-anchored cosmetic mesh.
 *
 * <p>Each [WearableMesh.Vertex] holds position, packed color, texture UV and normal. Triangles
 * are stored as quads whose fourth vertex repeats the third, see [WearableMesh.fromTriangles].
 */
public record WearableMesh(WearableMesh.Anchor anchor, Object texture, boolean translucent,
        List<WearableMesh.Vertex> quads) {
    public enum Anchor { HEAD, BODY, RIGHT_ARM, LEFT_ARM }
    public record Vertex(float x, float y, float z, int argb, float u, float v, float nx, float ny, float nz) {}

    /**
     * Quads are copied, so later changes to the caller's list do not reach the mesh; a vertex
     * count that is not divisible by four is rejected.
     */
    public WearableMesh {
        Objects.requireNonNull(anchor); Objects.requireNonNull(texture);
        quads = List.copyOf(quads);
        if (quads.size() % 4 != 0) throw new IllegalArgumentException("Incomplete quad");
    }

    /** Converts triangles into the quad representation. */
    public static WearableMesh fromTriangles(Anchor anchor, Object texture, boolean translucent,
                                             List<Vertex> triangles) {
        // Each triangle a, b, c becomes the degenerate quad a, b, c, c; six triangle vertices give
        // eight quad vertices.
        if (triangles.size() % 3 != 0) throw new IllegalArgumentException("Incomplete triangle");
        ArrayList<Vertex> quads = new ArrayList<>();
        for (int i = 0; i < triangles.size(); i += 3) {
            quads.add(triangles.get(i));
            quads.add(triangles.get(i + 1));
            quads.add(triangles.get(i + 2));
            quads.add(triangles.get(i + 2));
        }
        return new WearableMesh(anchor, texture, translucent, quads);
    }

    /**
     * Converts a static geometry snapshot into body-anchored meshes.
     *
     * <p>Returns no meshes while a texture the geometry needs is not loaded. Untextured runs use
     * the reserved texture and are always opaque.
     */
    public static List<WearableMesh> capture(CosmeticGeometry snapshot, Object loadedTexture,
            Object reservedTexture, boolean translucent) {
        Objects.requireNonNull(reservedTexture);
        // Returns nothing rather than falling back while the needed texture is not loaded; a
        // snapshot with no texture draws with the reserved one.
        if (loadedTexture == null && snapshot.texture() != null) return List.of();
        Anchor anchor = switch (snapshot.part()) {
            case HEAD -> Anchor.HEAD;
            case BODY -> Anchor.BODY;
            case LEFT_ARM -> Anchor.LEFT_ARM;
            case RIGHT_ARM -> Anchor.RIGHT_ARM;
        };
        // translucent only reaches a Builder through the private constructor; the public one
        // always passes false.
        Builder builder = new Builder(anchor, snapshot.offsetX(), snapshot.offsetY(),
                snapshot.offsetZ(), snapshot.yawDegrees(), loadedTexture == null ? reservedTexture : loadedTexture,
                reservedTexture, translucent);
        snapshot.emit(builder::vertex);
        return builder.finish();
    }

    /** Stateful body-local transform and texture partitioner for one snapshot. */
    public static final class Builder {
        private final Anchor anchor;
        private final Object texture;
        private final Object white;
        private final boolean translucent;
        private final float dx;
        private final float dy;
        private final float dz;
        private final float cosine;
        private final float sine;
        private final List<WearableMesh> meshes = new ArrayList<>();
        /**
         * Vertices added since the textured flag last changed; flushed together into one mesh.
         */
        private final List<Vertex> run = new ArrayList<>();
        /**
         * Starts false, so a first textured vertex triggers a flush of the empty run, which does
         * nothing.
         */
        private boolean textured;

        public Builder(Anchor anchor, float offsetX, float offsetY,
                       float offsetZ, float yawDegrees, Object texture, Object white) {
            this(anchor, offsetX, offsetY, offsetZ, yawDegrees, texture,
                    white, false);
        }

        private Builder(Anchor anchor, float offsetX, float offsetY,
                        float offsetZ, float yawDegrees, Object texture, Object white,
                        boolean translucent) {
            this.translucent = translucent;
            this.anchor = Objects.requireNonNull(anchor);
            this.texture = texture;
            this.white = Objects.requireNonNull(white);
            dx = offsetX;
            dy = offsetY;
            dz = offsetZ;
            // Computed once, so every vertex and normal reuses the same rotation.
            double radians = Math.toRadians(yawDegrees);
            cosine = (float) Math.cos(radians);
            sine = (float) Math.sin(radians);
        }

        /** Adds one emitter vertex, rotating it about +Y and keeping its color and texture UV. */
        public void vertex(float x, float y, float z, float nx, float ny, float nz,
                           float u, float v, int argb, boolean textured) {
            // A change of the textured flag closes the current run, so each mesh holds one
            // contiguous stretch with a single texture.
            if (textured != this.textured) flush();
            // The position is rotated about +Y and then offset: at yaw 90 the cosine is about 0
            // and the sine is 1, so local (1, 0, 0) lands at (dx, dy, dz - 1). Normals take the
            // same rotation without the offset.
            this.textured = textured;
            // Every vertex is forced fully opaque.
            run.add(new Vertex(dx + cosine * x + sine * z, dy + y, dz - sine * x + cosine * z,
                    argb | 0xff000000, u, v, cosine * nx + sine * nz, ny,
                    -sine * nx + cosine * nz));
        }

        private void flush() {
            if (run.isEmpty()) return;
            // Untextured runs use white and are never translucent. The record constructor copies
            // run, which is why clearing it next is allowed, and a run whose length is not a
            // multiple of four fails here.
            meshes.add(new WearableMesh(anchor, textured ? texture : white,
                    textured && translucent, run));
            run.clear();
        }

        /**
         * Flushes the last run; calling it again adds nothing because the run is then empty.
         */
        public List<WearableMesh> finish() {
            flush();
            return List.copyOf(meshes);
        }
    }
}
