/*
 * Draws the outer skin layers (hat, jacket, sleeves, trousers) as extra geometry that the source
 * builds from the skin's alpha mask. A null source turns it off; invalidate drops cached masks.
 */
package neutron.spi.port;

public interface SkinLayers {
    void setSource(Source source);

    void invalidate();

    enum Part {
        HAT, JACKET, LEFT_PANTS, RIGHT_PANTS, LEFT_SLEEVE, RIGHT_SLEEVE
    }

    interface Source {
        /** Whether this player gets layers; hand is the first-person arm. */
        boolean accepts(boolean hand, boolean local, double distance);

        /**
         * The mesh for one part from the skin's alpha (one byte per texel, 64 wide), or null for
         * none.
         */
        Mesh mesh(Part part, byte[] alpha, boolean slim, boolean hand, boolean local,
                double distance);
    }

    /** Geometry of one part in model sixteenths. */
    interface Mesh {
        void emit(CosmeticGeometry.VertexSink sink);
    }
}
