/*
 * Changes particles: how many copies are spawned, their size and colour, and which categories the
 * change applies to.
 */
package neutron.spi.port;

public interface ParticleChangerAccess {
    void configure(float density, float size, boolean recolor, int rgb, boolean all, boolean blocks, boolean hits,
            boolean explosions, boolean smokes, boolean effects, boolean qualifiedHits, boolean enchantedHits);

    /** Back to vanilla particles, removing the extra copies. */
    void clear();
}
