/*
 * Shields built from stacked plates. Each design is a list of convex outlines, each standing from
 * a back z to a front z with a face colour and an edge colour, where DYE takes the wearer's dye.
 * Outlines are listed in the same turning order as Shield's, so the plate callback's edge normals
 * point outward. Shield draws the plates; this class only says which and where.
 */
package neutron.core.cosmetics;

/** Plate-built shield designs by id. */
final class ShieldDesign {
    /** Draws one plate: walls in the edge colour, both caps in the face colour. */
    interface Plate {
        void plate(float[][] outline, float back, float front, int face, int edge);
    }

    private static final int DYE = -1;

    private static final Layer[] KITE = {
        new Layer(new float[][] {{-5f, -8f}, {5f, -8f}, {6f, -5f}, {0f, 8f}, {-6f, -5f}},
                -0.6f, 0.2f, DYE, 0x5A5F66),
        new Layer(new float[][] {{-1.2f, -7.4f}, {1.2f, -7.4f}, {1.2f, 4.5f}, {-1.2f, 4.5f}},
                0.2f, 0.45f, 0xE8E2D6, 0xB8B2A6),
        new Layer(polygon(8, 1.6f, 0f, -2f), 0.45f, 0.9f, 0xC9A646, 0x8C7330),
    };
    private static final Layer[] BUCKLER = {
        new Layer(polygon(12, 6.5f, 0f, 0f), -0.6f, 0.2f, 0x6E747C, 0x4A4F55),
        new Layer(polygon(12, 5.3f, 0f, 0f), 0.2f, 0.45f, DYE, 0x4A4F55),
        new Layer(polygon(8, 1.8f, 0f, 0f), 0.45f, 1.2f, 0xB9BEC4, 0x6E747C),
    };

    private ShieldDesign() {}

    static boolean supports(String id) {
        return layers(id) != null;
    }

    static void draw(String id, int color, Plate plate) {
        Layer[] layers = layers(id);
        if (layers == null) return;
        for (Layer layer : layers) {
            plate.plate(layer.outline, layer.back, layer.front,
                    layer.face == DYE ? color : layer.face, layer.edge == DYE ? color : layer.edge);
        }
    }

    private static Layer[] layers(String id) {
        if ("kite".equals(id)) return KITE;
        if ("buckler".equals(id)) return BUCKLER;
        return null;
    }

    /** A regular polygon of n corners around (cx, cy), starting at the top. */
    private static float[][] polygon(int n, float radius, float cx, float cy) {
        float[][] points = new float[n][];
        for (int i = 0; i < n; i++) {
            double angle = Math.toRadians(-90.0 + 360.0 * i / n);
            points[i] = new float[] {cx + radius * (float) Math.cos(angle), cy + radius * (float) Math.sin(angle)};
        }
        return points;
    }

    private static final class Layer {
        final float[][] outline;
        final float back, front;
        final int face, edge;

        Layer(float[][] outline, float back, float front, int face, int edge) {
            this.outline = outline;
            this.back = back;
            this.front = front;
            this.face = face;
            this.edge = edge;
        }
    }
}
