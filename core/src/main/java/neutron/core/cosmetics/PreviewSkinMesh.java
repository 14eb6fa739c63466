/*
 * Streams the vanilla player model, textured with a PreviewSkin, as quads into a vertex sink. The
 * boxes sit where the game's player model puts them in model pixels (y grows downward, the face
 * looks toward -z, the right arm is at -x): head from y -8 to 0, body and arms to 12, legs to 24.
 * Each box face takes the region of the skin the game maps to it; 64x64 skins add the separate
 * left limbs and the jacket, sleeve and trouser layers, while 64x32 skins mirror the right limbs.
 */
package neutron.core.cosmetics;

import neutron.spi.port.CosmeticGeometry;

/** The player model of a preview skin as textured quads. */
public final class PreviewSkinMesh {
    private PreviewSkinMesh() {}

    /**
     * Emits every box with white vertex colour and texture coordinates scaled to the image.
     * Returns false, emitting nothing, for a missing skin or one that is not 64x32 or 64x64.
     */
    public static boolean emit(PreviewSkin skin, CosmeticGeometry.VertexSink sink) {
        if (skin == null || skin.image == null) return false;
        int width = skin.image.getWidth(), height = skin.image.getHeight();
        if (width != 64 || height != 32 && height != 64) return false;
        boolean layered = height == 64;
        // Slim arms are one pixel narrower and hang half a pixel lower.
        float arm = skin.slim ? 3 : 4, armY = skin.slim ? 0.5f : 0;
        Box box = new Box(sink, height);
        box.add(-4, -8, -4, 8, 8, 8, 0, 0, 0, false);
        box.add(-4, 0, -2, 8, 12, 4, 16, 16, 0, false);
        box.add(-4 - arm, armY, -2, arm, 12, 4, 40, 16, 0, false);
        box.add(-3.9f, 12, -2, 4, 12, 4, 0, 16, 0, false);
        if (layered) {
            box.add(4, armY, -2, arm, 12, 4, 32, 48, 0, false);
            box.add(-0.1f, 12, -2, 4, 12, 4, 16, 48, 0, false);
        } else {
            box.add(4, armY, -2, arm, 12, 4, 40, 16, 0, true);
            box.add(-0.1f, 12, -2, 4, 12, 4, 0, 16, 0, true);
        }
        // The hat layer grows by half a pixel, the others by a quarter, as in the game.
        box.add(-4, -8, -4, 8, 8, 8, 32, 0, 0.5f, false);
        if (layered) {
            box.add(-4, 0, -2, 8, 12, 4, 16, 32, 0.25f, false);
            box.add(-4 - arm, armY, -2, arm, 12, 4, 40, 32, 0.25f, false);
            box.add(4, armY, -2, arm, 12, 4, 48, 48, 0.25f, false);
            box.add(-3.9f, 12, -2, 4, 12, 4, 0, 32, 0.25f, false);
            box.add(-0.1f, 12, -2, 4, 12, 4, 0, 48, 0.25f, false);
        }
        return true;
    }

    private static final class Box {
        private final CosmeticGeometry.VertexSink sink;
        private final float textureHeight;

        Box(CosmeticGeometry.VertexSink sink, int textureHeight) {
            this.sink = sink;
            this.textureHeight = textureHeight;
        }

        /**
         * One box at (x, y, z) of size (w, h, d), grown by grow on every side, with its skin
         * region starting at (u, v). A mirrored box swaps its x extent and reverses each face's
         * vertex order, so the texture reads the other way round and the faces still point out.
         */
        void add(float x, float y, float z, float w, float h, float d, int u, int v, float grow, boolean mirror) {
            float x0 = x - grow, y0 = y - grow, z0 = z - grow;
            float x1 = x + w + grow, y1 = y + h + grow, z1 = z + d + grow;
            if (mirror) { float swap = x0; x0 = x1; x1 = swap; }
            float[] a = { x0, y0, z0 }, b = { x1, y0, z0 }, c = { x1, y1, z0 }, e = { x0, y1, z0 };
            float[] f = { x0, y0, z1 }, g = { x1, y0, z1 }, k = { x1, y1, z1 }, l = { x0, y1, z1 };
            float u1 = u + d, u2 = u1 + w, u3 = u2 + w, u4 = u2 + d, u5 = u4 + w;
            float v1 = v + d, v2 = v1 + h;
            float side = mirror ? -1 : 1;
            face(g, f, a, b, u1, v, u2, v1, 0, -1, 0, mirror);
            face(c, e, l, k, u2, v1, u3, v, 0, 1, 0, mirror);
            face(a, f, l, e, u, v1, u1, v2, -side, 0, 0, mirror);
            face(b, a, e, c, u1, v1, u2, v2, 0, 0, -1, mirror);
            face(g, b, c, k, u2, v1, u4, v2, side, 0, 0, mirror);
            face(f, g, k, l, u4, v1, u5, v2, 0, 0, 1, mirror);
        }

        /**
         * Corners in order take (uB, vA), (uA, vA), (uA, vB) and (uB, vB), the game's polygon
         * mapping; mirroring emits them last to first.
         */
        private void face(float[] p0, float[] p1, float[] p2, float[] p3, float uA, float vA, float uB, float vB,
                float nx, float ny, float nz, boolean mirror) {
            float[][] corners = { p0, p1, p2, p3 };
            float[][] uvs = { { uB, vA }, { uA, vA }, { uA, vB }, { uB, vB } };
            for (int i = 0; i < 4; i++) {
                int at = mirror ? 3 - i : i;
                float[] p = corners[at];
                sink.vertex(p[0], p[1], p[2], nx, ny, nz, uvs[at][0] / 64f, uvs[at][1] / textureHeight,
                        0xFFFFFF, true);
            }
        }
    }
}
