/*
 * Draws a cap or a headband from stacked boxes. Fixed fabric colors form the body, and the frame's
 * dye colors the accents; unknown ids draw nothing.
 */
package neutron.core.cosmetics;

public final class Hats {
    private Hats() {}

    private static final int TWILL = 0x34465a;
    private static final int NAVY = 0x202d40;
    private static final int KNIT = 0x303238;

    public static void draw(String item, Frame frame) {
        if ("cap".equals(item)) cap(frame.color);
        else if ("headband".equals(item)) headband(frame.color);
    }

    /**
     * Three TWILL tiers narrow toward the crown, and a NAVY peak extends forward in z. The dye
     * colors the top button, the peak's front strip and a small front patch.
     */
    private static void cap(int dye) {
        Mesh.box(-4.65f, -8.7f, -4.65f, 9.3f, 2.05f, 9.3f, TWILL);
        Mesh.box(-4.15f, -9.4f, -4.15f, 8.3f, 0.7f, 8.3f, TWILL);
        Mesh.box(-3.25f, -9.75f, -3.25f, 6.5f, 0.35f, 6.5f, TWILL);
        Mesh.box(-0.55f, -10.05f, -0.55f, 1.1f, 0.3f, 1.1f, dye);
        Mesh.box(-4.15f, -7.15f, -5.75f, 8.3f, 0.5f, 1.1f, NAVY);
        Mesh.box(-3.75f, -7.15f, -6.65f, 7.5f, 0.5f, 0.9f, NAVY);
        Mesh.box(-3.10f, -7.15f, -7.05f, 6.2f, 0.5f, 0.4f, dye);
        Mesh.box(-0.95f, -8.55f, -4.75f, 1.45f, 0.95f, 0.1f, dye);
        Mesh.box(0.50f, -8.55f, -4.75f, 0.55f, 0.45f, 0.10f, dye);
    }

    private static void headband(int dye) {
        Mesh.box(-4.6f, -6.65f, -4.6f, 9.2f, 1.65f, 9.2f, KNIT);
        // The dyed band is 9.36 units wide against the knit's 9.2, so its faces sit just outside
        // the knit layer.
        Mesh.box(-4.68f, -6.35f, -4.68f, 9.36f, 1.05f, 9.36f, dye);
        Mesh.box(1.35f, -6.24f, -4.76f, 1.7f, 0.27f, 0.08f, KNIT);
        Mesh.box(1.9f, -5.87f, -4.76f, 1.7f, 0.27f, 0.08f, KNIT);
    }
}
