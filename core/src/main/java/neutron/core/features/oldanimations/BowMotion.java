/*
 * The 1.7-style bow draw used by Old Animations: draw turns the ticks spent drawing into a pull
 * strength from 0 to 1 that rises ever faster over the first second, and bob gives the small
 * height tremor of a bow held past a tenth of full strength.
 */
package neutron.core.features.oldanimations;

public final class BowMotion {
    private BowMotion() {}

    /** For example 10 ticks give (0.25 + 1) / 3 ≈ 0.417, and 20 ticks or more give 1. */
    public static float draw(float ticks) {
        float seconds = ticks / 20.0F;
        return Math.min(1.0F, (seconds * seconds + seconds * 2.0F) / 3.0F);
    }

    /** Height offset for the tremor; 0 up to a strength of 0.1. */
    public static float bob(float ticks, float strength) {
        if (strength <= 0.1F) return 0.0F;
        return (float) Math.sin((ticks - 0.1F) * 1.3F) * (strength - 0.1F) * 0.01F;
    }
}
