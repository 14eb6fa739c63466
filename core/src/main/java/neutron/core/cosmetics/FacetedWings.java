/*
 * Wings made of flat facets. Each model lists the quads of one wing in wing space (x outward from
 * the root on the back, y down, z away from the back) with a colour per facet, where DYE takes the
 * wearer's dye. draw sweeps the wing back about the root by a resting angle, a sine flap over time
 * and up to 30 more degrees with forward motion, mirrors it for the other side and hands each
 * facet to the sink as its normal and colour followed by its four corners. The mirrored copy is
 * emitted in reverse order, so both sides keep the same winding.
 */
package neutron.core.cosmetics;

/** Faceted wing models by id. */
final class FacetedWings {
    /** Receives a facet's normal and colour, then its corners. */
    interface Sink {
        void face(float nx, float ny, float nz, int rgb);

        void vertex(float x, float y, float z);
    }

    private static final int DYE = -1;

    private static final FacetedWings SHARD = new FacetedWings(20.0f, 6.0f, 1.6, new float[][] {
        {1, -1, 0, 6, -6, 0.4f, 8, -3, 0.6f, 2, 2, 0},
        {2, 2, 0, 8, -3, 0.6f, 12, -1, 1.0f, 5, 5, 0.4f},
        {5, 5, 0.4f, 12, -1, 1.0f, 13, 4, 1.2f, 7, 9, 0.6f},
        {6, -6, 0.4f, 10, -11, 0.9f, 11, -7, 1.0f, 8, -3, 0.6f},
        {7, 9, 0.6f, 13, 4, 1.2f, 12, 10, 1.2f, 8, 13, 0.8f},
    }, new int[] {DYE, 0x3C4E73, DYE, 0x9FB8E0, 0x3C4E73});
    private static final FacetedWings PLUME = plume();

    private final float rest, flap;
    private final double flapSpeed;
    private final float[][] facets;
    private final int[] colors;

    private FacetedWings(float rest, float flap, double flapSpeed, float[][] facets, int[] colors) {
        this.rest = rest;
        this.flap = flap;
        this.flapSpeed = flapSpeed;
        this.facets = facets;
        this.colors = colors;
    }

    /** The model for id, or null when id is not a faceted wing. */
    static FacetedWings forId(String id) {
        if ("shard".equals(id)) return SHARD;
        if ("plume".equals(id)) return PLUME;
        return null;
    }

    /**
     * Six feathers fanned from 50 degrees above the root to 50 below, the middle ones longest,
     * alternately dyed and cream, each tapering from 0.8 wide at the root to 1.8 near the tip.
     */
    private static FacetedWings plume() {
        float[][] facets = new float[6][];
        int[] colors = new int[6];
        for (int k = 0; k < 6; k++) {
            double angle = Math.toRadians(-50.0 + 20.0 * k);
            float length = 12.0f - Math.abs(k - 2.5f) * 1.2f;
            float dx = (float) Math.cos(angle), dy = (float) Math.sin(angle);
            float rx = 1.0f, ry = 1.5f, tx = rx + dx * length, ty = ry + dy * length;
            float z = 0.15f * k, tz = z + 0.6f;
            // Perpendicular to the feather's direction in the wing plane.
            float px = -dy, py = dx;
            facets[k] = new float[] {
                rx - px * 0.4f, ry - py * 0.4f, z, tx - px * 0.9f, ty - py * 0.9f, tz,
                tx + px * 0.9f, ty + py * 0.9f, tz, rx + px * 0.4f, ry + py * 0.4f, z,
            };
            colors[k] = k % 2 == 0 ? DYE : 0xE8E2D6;
        }
        return new FacetedWings(15.0f, 12.0f, 2.2, facets, colors);
    }

    void draw(Sink sink, int color, double time, float forward) {
        double sweep = Math.toRadians(rest + flap * Math.sin(time * flapSpeed)
                + Math.min(30.0f, 1.5f * Math.max(0.0f, forward)));
        float cos = (float) Math.cos(sweep), sin = (float) Math.sin(sweep);
        float[] corners = new float[12];
        for (int side = -1; side <= 1; side += 2) {
            for (int f = 0; f < facets.length; f++) {
                float[] facet = facets[f];
                for (int c = 0; c < 4; c++) {
                    // Right side in order, left side mirrored in x and in reverse order.
                    int from = (side > 0 ? c : 3 - c) * 3;
                    float x = facet[from], y = facet[from + 1], z = facet[from + 2];
                    corners[c * 3] = side * (x * cos - z * sin);
                    corners[c * 3 + 1] = y;
                    corners[c * 3 + 2] = x * sin + z * cos;
                }
                emit(sink, corners, colors[f] == DYE ? color : colors[f]);
            }
        }
    }

    /** The normal is the cross product of the two diagonals, which suits non-planar quads. */
    private static void emit(Sink sink, float[] p, int rgb) {
        float ax = p[6] - p[0], ay = p[7] - p[1], az = p[8] - p[2];
        float bx = p[9] - p[3], by = p[10] - p[4], bz = p[11] - p[5];
        float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
        float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        float scale = length > 0.0f ? 1.0f / length : 0.0f;
        sink.face(nx * scale, ny * scale, nz * scale, rgb);
        for (int c = 0; c < 4; c++) sink.vertex(p[c * 3], p[c * 3 + 1], p[c * 3 + 2]);
    }
}
