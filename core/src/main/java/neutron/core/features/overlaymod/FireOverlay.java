/*
 * The Overlay Mod's fire: height lowers the game's fire quads, which are one unit tall, by the
 * share of that height the factor takes away, so 1 keeps the game's place and 0 moves the fire
 * fully below the view. opacity scales the game's alpha by the factor, held to 0 to 1.
 */
package neutron.core.features.overlaymod;

public final class FireOverlay {
    private FireOverlay() {}

    /** For example the game's -0.3 at factor 0.6 gives -0.7. */
    public static float height(float vanilla, float factor) {
        return vanilla - (1.0F - Math.max(0.0F, Math.min(1.0F, factor)));
    }

    /** For example the game's 0.9 at factor 0.5 gives 0.45. */
    public static float opacity(float vanilla, float factor) {
        return vanilla * Math.max(0.0F, Math.min(1.0F, factor));
    }
}
