/*
 * 2D Items' flat dropped-item sprites: bob is the up-and-down float the game gives a dropped item,
 * a sine of its age in ticks (one cycle every 20π ticks) shifted by the item's own phase, 0.1
 * blocks either way.
 */
package neutron.core.features.twoditems;

public final class ItemSprite {
    private ItemSprite() {}

    /** age includes the partial tick; phase is the item's bob offset in radians. */
    public static float bob(float age, float phase) {
        return (float) Math.sin(age / 10.0F + phase) * 0.1F;
    }
}
