/*
 * Dynamic lights: collects light-emitting entities near the camera, lets a Light raise block light
 * where the world is lit, and marks block ranges for re-render when lights move.
 */
package neutron.spi.port;

public interface DynamicLightAccess {
    /** The current level, or null. */
    Object world();

    int minY();

    /** The top usable block y. */
    int maxY();

    /** Feeds every light source within 32 blocks of the camera to the sink. */
    void collect(Sources sink);

    /** Null removes the light. */
    void bind(Light light);

    /** Marks the block range for re-render. */
    void dirty(int x0, int y0, int z0, int x1, int y1, int z1);

    interface Sources {
        /** False stops the collection. */
        boolean accept(double x, double y, double z, int brightness);
    }

    interface Light {
        /** The block light to use at the position, given the world's own level 0..15. */
        int sample(int x, int y, int z, int blockLight);
    }
}
