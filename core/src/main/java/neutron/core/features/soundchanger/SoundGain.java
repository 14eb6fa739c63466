/*
 * The gain a sound plays at once its Sound Changer multiplier applies: the game's gain times the
 * multiplier, never below zero. A boost is capped at the gain a full-volume sound of the same
 * category gets (or at the game's own gain when that is higher), so raising one sound never lifts
 * it past its category's volume; that ceiling is asked for only when a boost needs it.
 */
package neutron.core.features.soundchanger;

import java.util.function.DoubleSupplier;

public final class SoundGain {
    private SoundGain() {}

    /** For example a gain of 0.4 with multiplier 2 and a category ceiling of 0.6 gives 0.6. */
    public static float apply(float vanilla, float multiplier, DoubleSupplier ceiling) {
        float scaled = Math.max(0.0F, vanilla * multiplier);
        if (multiplier <= 1.0F) return scaled;
        return Math.min(scaled, Math.max(vanilla, (float) ceiling.getAsDouble()));
    }
}
