/*
 * Holds one fog setting (GL mode, density, linear start and end) and derives new settings from it
 * without changing the original.
 */
package neutron.core.module.mods.fog;

// Vanilla fog parameters and their scaled forms.
final class FogParameters {
    // GL_LINEAR and GL_EXP fog modes.
    private static final int LINEAR = 9729;
    private static final int EXP = 2048;

    final int mode;
    final float density;
    final float start;
    final float end;

    FogParameters(int mode, float density, float start, float end) {
        this.mode = mode;
        this.density = density;
        this.start = start;
        this.end = end;
    }

    // Moves the start of linear fog by the given factor.
    FogParameters scaleStart(float factor) {
        boolean linear = mode == LINEAR;
        // Exponential fog, a start that is not positive (including NaN) and a factor of 1 all
        // return the same instance unchanged.
        if (!linear || !(start > 0.0F) || factor == 1.0F) return this;
        // Only the start moves: start 10 with factor 0.5 gives start 5, and the end stays as it
        // was.
        return new FogParameters(mode, density, start * factor, end);
    }

    FogParameters scale(float factor) {
        // A factor of zero switches to exponential mode with zero density instead of dividing by
        // zero.
        if (factor == 0.0F)
            return new FogParameters(EXP, 0.0F, start, end);
        // Linear fog divides both distances: factor 2 turns start 20, end 80 into 10, 40, bringing
        // the fog closer. Other modes multiply density instead, so 0.1 becomes 0.2.
        if (mode == LINEAR) return new FogParameters(mode, density,
                start / factor, end / factor);
        return new FogParameters(mode, density * factor, start, end);
    }
}
