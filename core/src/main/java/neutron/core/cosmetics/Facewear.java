/*
 * Draws goggles or a mask from axis-aligned boxes on the face, in the frame's dye. Straps, frame
 * edges and vents use a fixed rubber color. Any other id draws nothing.
 */
package neutron.core.cosmetics;

/** Masks and goggles built from boxes. */
public final class Facewear {
    private Facewear() {}

    /**
     * A fixed color shared by straps and trim that ignores the dye.
     */
    private static final int RUBBER = 0x29323a;

    public static void draw(String item, Frame frame) {
        if ("goggles".equals(item)) goggles(frame.color);
        else if ("mask".equals(item)) mask(frame.color);
    }

    private static void goggles(int dye) {
        strap(-4.5f, 1.1f);
        Mesh.box(-0.8f, -4.35f, -4.95f, 1.6f, 0.65f, 0.5f, RUBBER);
        // side takes -1 and then +1, mirroring each part across x; the lenses center at x = ±2.2
        // and the side clips at ±4.1.
        for (int side = -1; side <= 1; side += 2) {
            float x = side * 2.2f;
            Mesh.box(side * 4.1f - 0.4f, -4.55f, -4.85f, 0.8f, 1.2f, 0.5f, RUBBER);
            Mesh.box(x - 1.85f, -5.3f, -5.1f, 3.7f, 2.7f, 0.85f, dye);
            Mesh.box(x - 1.4f, -4.9f, -5.29f, 2.8f, 1.9f, 0.25f, 0x244552);
            Mesh.box(x - 1.15f, -4.68f, -5.34f, 2.3f, 0.42f, 0.1f, 0x6bbbc1);
            Mesh.box(x - 1.15f, -4.68f, -5.38f, 0.55f, 0.42f, 0.08f, 0xc9f1ed);
        }
    }

    private static void mask(int dye) {
        strap(-2.4f, 0.65f);
        Mesh.box(-4.25f, -2.65f, -4.75f, 8.5f, 1.35f, 0.55f, dye);
        Mesh.box(-3.5f, -1.3f, -4.75f, 7.0f, 0.9f, 0.55f, dye);
        Mesh.box(-2.4f, -0.4f, -4.75f, 4.8f, 0.6f, 0.55f, dye);
        // A deeper piece in front of the mask's three stacked bands, 0.3 units further forward
        // than they are.
        Mesh.box(-1.3f, -2.95f, -5.05f, 2.6f, 2.55f, 0.65f, dye);
        for (int side = -1; side <= 1; side += 2) {
            float x = side * 2.3f;
            Mesh.box(x - 0.65f, -2.05f, -4.87f, 1.3f, 0.28f, 0.2f, RUBBER);
            Mesh.box(x - 0.45f, -1.45f, -4.87f, 0.9f, 0.28f, 0.2f, RUBBER);
        }
    }

    /**
     * Two side pieces and a back piece at the given y and height encircle the head, from z -4.55
     * to the back at 4.55.
     */
    private static void strap(float y, float height) {
        Mesh.box(-4.6f, y, -4.55f, 0.35f, height, 9.1f, RUBBER);
        Mesh.box(4.25f, y, -4.55f, 0.35f, height, 9.1f, RUBBER);
        Mesh.box(-4.6f, y, 4.55f, 9.2f, height, 0.15f, RUBBER);
    }
}
