/*
 * The Particle Changer's density as a whole number of particles per spawn: the whole part of the
 * density always, and one more with the chance of its fraction, so over many spawns the count
 * averages the density.
 */
package neutron.core.features.particlechanger;

public final class ParticleDensity {
    private ParticleDensity() {}

    /**
     * random is uniform in [0, 1). For example density 2.25 gives 3 when random is below 0.25 and
     * 2 otherwise, and density 0.5 gives 0 half of the time.
     */
    public static int count(float density, float random) {
        if (!(density > 0.0F)) return 0;
        int whole = (int) density;
        return random < density - whole ? whole + 1 : whole;
    }
}
