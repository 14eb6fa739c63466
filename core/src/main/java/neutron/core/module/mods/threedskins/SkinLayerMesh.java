/*
 * The voxel shell of one outer skin layer part: every texel of the part's layer region that is not
 * fully transparent becomes a one-pixel cube standing on the face it belongs to, outside the base
 * box, textured with that texel on all six sides. Boxes and texture regions are the game's player
 * model layout (as PreviewSkinMesh lays them out), in model pixels relative to the part's pivot;
 * slim sleeves are a pixel narrower. A part whose region lies below a 64x32 skin has no mesh.
 */
package neutron.core.module.mods.threedskins;

import neutron.spi.port.CosmeticGeometry;
import neutron.spi.port.SkinLayers;

final class SkinLayerMesh implements SkinLayers.Mesh {
    /** x, y, z, nx, ny, nz, u, v per vertex, four vertices a quad. */
    private final float[] vertices;

    private SkinLayerMesh(float[] vertices) {
        this.vertices = vertices;
    }

    @Override public void emit(CosmeticGeometry.VertexSink sink) {
        for (int i = 0; i < vertices.length; i += 8)
            sink.vertex(vertices[i], vertices[i + 1], vertices[i + 2], vertices[i + 3], vertices[i + 4], vertices[i + 5],
                    vertices[i + 6], vertices[i + 7], 0xFFFFFF, true);
    }

    /** Null when the part's region is not in the skin or holds no visible texel. */
    static SkinLayerMesh build(SkinLayers.Part part, byte[] alpha, boolean slim) {
        int rows = alpha.length / 64, arm = slim ? 3 : 4;
        // Box origin (x, y, z), size (w, h, d) and texture origin (u, v).
        int[] box = switch (part) {
            case HAT -> new int[] {-4, -8, -4, 8, 8, 8, 32, 0};
            case JACKET -> new int[] {-4, 0, -2, 8, 12, 4, 16, 32};
            case RIGHT_SLEEVE -> new int[] {slim ? -2 : -3, -2, -2, arm, 12, 4, 40, 32};
            case LEFT_SLEEVE -> new int[] {-1, -2, -2, arm, 12, 4, 48, 48};
            case RIGHT_PANTS -> new int[] {-2, 0, -2, 4, 12, 4, 0, 32};
            case LEFT_PANTS -> new int[] {-2, 0, -2, 4, 12, 4, 0, 48};
        };
        int x0 = box[0], y0 = box[1], z0 = box[2], w = box[3], h = box[4], d = box[5], u = box[6], v = box[7];
        if (v + d + h > rows) return null;
        Builder out = new Builder(rows);
        for (int i = 0; i < w; i++) for (int j = 0; j < d; j++) {
            out.voxel(alpha, u + d + i, v + j, x0 + i, y0 - 1, z0 + d - 1 - j);
            out.voxel(alpha, u + d + w + i, v + j, x0 + i, y0 + h, z0 + d - 1 - j);
        }
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < d; i++) {
                out.voxel(alpha, u + i, v + d + j, x0 - 1, y0 + j, z0 + d - 1 - i);
                out.voxel(alpha, u + d + w + i, v + d + j, x0 + w, y0 + j, z0 + i);
            }
            for (int i = 0; i < w; i++) {
                out.voxel(alpha, u + d + i, v + d + j, x0 + i, y0 + j, z0 - 1);
                out.voxel(alpha, u + 2 * d + w + i, v + d + j, x0 + w - 1 - i, y0 + j, z0 + d);
            }
        }
        return out.size == 0 ? null : new SkinLayerMesh(java.util.Arrays.copyOf(out.data, out.size));
    }

    private static final class Builder {
        private final float rows;
        private float[] data = new float[1024];
        private int size;

        Builder(int rows) {
            this.rows = rows;
        }

        /** A cube at (x, y, z) of one pixel for texel (tu, tv), if that texel shows. */
        void voxel(byte[] alpha, int tu, int tv, float x, float y, float z) {
            if (alpha[tv * 64 + tu] == 0) return;
            float u0 = tu / 64f, u1 = (tu + 1) / 64f, v0 = tv / rows, v1 = (tv + 1) / rows;
            float x1 = x + 1, y1 = y + 1, z1 = z + 1;
            quad(0, -1, 0, u0, v0, u1, v1, x, y, z, x1, y, z, x1, y, z1, x, y, z1);
            quad(0, 1, 0, u0, v0, u1, v1, x, y1, z1, x1, y1, z1, x1, y1, z, x, y1, z);
            quad(-1, 0, 0, u0, v0, u1, v1, x, y, z1, x, y1, z1, x, y1, z, x, y, z);
            quad(1, 0, 0, u0, v0, u1, v1, x1, y, z, x1, y1, z, x1, y1, z1, x1, y, z1);
            quad(0, 0, -1, u0, v0, u1, v1, x, y, z, x, y1, z, x1, y1, z, x1, y, z);
            quad(0, 0, 1, u0, v0, u1, v1, x1, y, z1, x1, y1, z1, x, y1, z1, x, y, z1);
        }

        /** Four corners (p) with the texel's corners in the order (u0, v0), (u0, v1), (u1, v1), (u1, v0). */
        private void quad(float nx, float ny, float nz, float u0, float v0, float u1, float v1, float... p) {
            if (size + 32 > data.length) data = java.util.Arrays.copyOf(data, data.length * 2);
            float[][] uv = {{u0, v0}, {u0, v1}, {u1, v1}, {u1, v0}};
            for (int corner = 0; corner < 4; corner++) {
                float[] vertex = {p[corner * 3], p[corner * 3 + 1], p[corner * 3 + 2], nx, ny, nz, uv[corner][0], uv[corner][1]};
                System.arraycopy(vertex, 0, data, size, 8);
                size += 8;
            }
        }
    }
}
