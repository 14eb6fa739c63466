/*
 * Head wraps whose cloth is drawn as a woven grid instead of a texture. The band goes round the
 * head on four faces just outside it; each face is split into cells, and the weave pattern decides
 * per cell whether the warp (the dye) or the weft (the dye shaded) shows. nomad is a plain weave,
 * drift a twill with two tails hanging at the back. Geometry only: quads go to a sink with their
 * normal and colour, in model pixels with y down and the face toward -z.
 */
package neutron.core.portable.cosmetics;

/** Generated woven head wraps by id. */
public final class WovenBandana {
    /** Receives one quad corner with its normal and colour. */
    public interface Vertex {
        void vertex(float x, float y, float z, float nx, float ny, float nz, float r, float g, float b);
    }

    /** Half the band's width, just outside the 8-pixel head. */
    private static final float HALF = 4.4f;
    private static final WovenBandana NOMAD = new WovenBandana(-7.3f, -4.9f, 4, 8, 2, 0.65f, false);
    private static final WovenBandana DRIFT = new WovenBandana(-7.0f, -5.2f, 3, 12, 3, 1.3f, true);

    private final float top, bottom;
    private final int rows, columns, repeat;
    /** Weft brightness relative to the dye. */
    private final float weft;
    private final boolean tails;

    private WovenBandana(float top, float bottom, int rows, int columns, int repeat, float weft, boolean tails) {
        this.top = top;
        this.bottom = bottom;
        this.rows = rows;
        this.columns = columns;
        this.repeat = repeat;
        this.weft = weft;
        this.tails = tails;
    }

    /** The wrap for id, or null when id is not a woven one. */
    public static WovenBandana forId(String id) {
        if ("nomad".equals(id)) return NOMAD;
        if ("drift".equals(id)) return DRIFT;
        return null;
    }

    /** Emits the band's quads, and the tails for drift, coloured from the 0xRRGGBB dye. */
    public void draw(int dye, Vertex sink) {
        float r = ((dye >>> 16) & 0xFF) / 255f, g = ((dye >>> 8) & 0xFF) / 255f, b = (dye & 0xFF) / 255f;
        float wr = Math.min(1f, r * weft), wg = Math.min(1f, g * weft), wb = Math.min(1f, b * weft);
        float cell = 2 * HALF / columns, row = (bottom - top) / rows;
        // Each quarter turn about y carries the front face to the next side.
        for (int face = 0; face < 4; face++) {
            for (int c = 0; c < columns; c++) {
                for (int k = 0; k < rows; k++) {
                    // The weave steps one column per row, so plain weave alternates like a
                    // checkerboard and twill forms diagonals.
                    boolean warp = (c + face * columns + k) % repeat != 0;
                    float x0 = -HALF + c * cell, x1 = x0 + cell, y0 = top + k * row, y1 = y0 + row;
                    quad(sink, face, x0, y0, x1, y1, -HALF, warp ? r : wr, warp ? g : wg, warp ? b : wb);
                }
            }
        }
        if (tails) {
            // Two strips hang from the back of the band, turned to face backward.
            for (float x = -1.4f; x < 1.5f; x += 1.8f) {
                quad(sink, 2, x, bottom, x + 1.0f, bottom + 3.7f, -HALF - 0.05f, wr, wg, wb);
            }
        }
    }

    /**
     * One quad of the front face (z = depth, normal -z) from (x0, y0) to (x1, y1), turned a
     * quarter about y per face; corners go top-left, bottom-left, bottom-right, top-right.
     */
    private static void quad(Vertex sink, int face, float x0, float y0, float x1, float y1, float depth,
            float r, float g, float b) {
        float[][] corners = {{x0, y0}, {x0, y1}, {x1, y1}, {x1, y0}};
        for (float[] corner : corners) {
            float x = corner[0], z = depth, nx = 0f, nz = -1f;
            for (int turn = 0; turn < face; turn++) {
                float swap = x; x = -z; z = swap;
                swap = nx; nx = -nz; nz = swap;
            }
            sink.vertex(x, corner[1], z, nx, 0f, nz, r, g, b);
        }
    }
}
