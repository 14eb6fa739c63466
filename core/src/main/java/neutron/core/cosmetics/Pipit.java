/*
 * Draws the pipit pet as textured cuboids cut from a 32×32 atlas of 8-texel tiles. The draw method
 * nests matrix transforms driven by frame.time: a body bob, a tail swing, wing flaps and a head
 * turn. box emits six faces per cuboid with a tile per face group, and vertex maps each tile and
 * corner to texture coordinates. The feet are drawn before the push, so they stay still while the
 * body bounces.
 */
package neutron.core.cosmetics;

import org.lwjgl.opengl.GL11;

/**
 * Small bird pet built from textured cuboids, each face taking a tile of a 4-column atlas:
 * legs and feet, a breathing body, a tail, fluttering wings and a head that looks around.
 */
public final class Pipit {

    private static final int BACK = 0, BREAST = 1, WING = 2, TAIL = 3,
            CHEEK = 4, FACE = 5, CROWN = 6, BILL = 7, FOOT = 8;

    private Pipit() {}

    public static void draw(String id, Frame frame)
    {
        // Returns before any GL call when the frame or texture is missing or binding fails, so
        // nothing is pushed or changed.
        if (frame == null || frame.texture == null || !frame.texture.bind(id))
        {
            return;
        }
        Immediate.glEnable(GL11.GL_TEXTURE_2D);
        Immediate.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

        // Legs and feet on either side.
        for (int side = -1; side <= 1; side += 2)
        {
            // side runs -1 then 1, so the two legs sit 0.6 either side of the centre.
            final float ox = 0.6f * side;
            box(ox - 0.13f, -0.85f, -0.10f, 0.26f, 0.80f, 0.28f, FOOT, FOOT, FOOT);
            box(ox - 0.21f, -0.20f, -0.56f, 0.42f, 0.20f, 0.87f, FOOT, FOOT, FOOT);
        }
        final float bounce = (float) Math.sin(frame.time * 2.8d);
        // Wings rest slightly open and flutter in short bursts near the peaks of the cosine.
        float stretch = (float) Math.pow(Math.max(0.0d, Math.cos(frame.time * 1.7d)), 6.0d);
        // open ranges from 5 to 29 degrees: with cos(1.7t) = 1 and sin(21t) = 1 it is 5 + 24.
        // Whenever the cosine is at or below zero it stays at 5, and at a cosine of 0.8 the sixth
        // power already cuts the flutter to about a quarter.
        float open = 5.0f + stretch * (float) (12.0d + 12.0d * Math.sin(frame.time * 21.0d));

        Immediate.glPushMatrix();
        try
        {
            Immediate.glTranslatef(0.0f, -0.75f + 0.07f * bounce, 0.0f);
            Immediate.glRotatef(2.5f * bounce, 1.0f, 0.0f, 0.0f);

            // Body.
            box(-1.18f, -2.06f, -1.24f, 2.36f, 2.12f, 2.85f, BREAST, BREAST, BACK);

            // Tail.
            Immediate.glPushMatrix();
            // The tail's own push keeps its translate and tilt away from the wings and head drawn
            // after it.
            try
            {
                Immediate.glTranslatef(0.0f, -1.05f, 1.25f);
                Immediate.glRotatef(12.0f + 4.0f * bounce, 1.0f, 0.0f, 0.0f);
                box(-0.66f, -0.16f, 0.00f, 1.32f, 0.32f, 2.15f, TAIL, TAIL, TAIL);
            }
            finally
            {
                Immediate.glPopMatrix();
            }

            // Wings hinged at the body's sides.
            for (int side = -1; side <= 1; side += 2)
            {
                Immediate.glPushMatrix();
                try
                {
                    Immediate.glTranslatef(side * 1.12f, -1.74f, -0.65f);
                    Immediate.glRotatef(-side * open, 0.0f, 0.0f, 1.0f);
                    Immediate.glRotatef(-10.0f, 1.0f, 0.0f, 0.0f);
                    // The hinge sits at ±1.12. The left wing's box starts at -0.35, so both wings
                    // extend outward from the hinge, and the rotation sign flips with side so the
                    // two open symmetrically.
                    box(side < 0 ? -0.35f : 0.0f, 0.0f, 0.0f, 0.35f, 1.34f, 2.40f, WING, BACK, BACK);
                }
                finally
                {
                    Immediate.glPopMatrix();
                }
            }

            // Head turning side to side, with the bill in front.
            float tilt = (float) Math.sin(frame.time * 1.28d) * 14.0f;
            // There is no push here: the head transform is the last use of this matrix and is
            // discarded by the outer pop.
            Immediate.glTranslatef(0.0f, -1.72f, -0.85f);
            Immediate.glRotatef(tilt, 0.0f, 1.0f, 0.0f);
            Immediate.glRotatef(4.0f * bounce, 1.0f, 0.0f, 0.0f);
            box(-1.05f, -1.82f, -0.96f, 2.10f, 1.90f, 1.95f, CHEEK, FACE, CROWN);
            box(-0.33f, -0.85f, -1.65f, 0.66f, 0.40f, 0.73f, BILL, BILL, BILL);
        }
        finally
        {
            Immediate.glPopMatrix();
        }
    }

    /**
     * One textured cuboid: the X faces use the side tile, -Z and +Y the front tile, +Z and -Y
     * the top tile.
     */
    private static void box(float x, float y, float z, float dx, float dy, float dz,
            int side, int front, int top)
    {
        final float x1 = x + dx, y1 = y + dy, z1 = z + dz;
        Immediate.glBegin(GL11.GL_QUADS);

        Immediate.glNormal3f(1.0f, 0.0f, 0.0f);
        vertex(side, 0, 0, x1, y, z); vertex(side, 0, 1, x1, y1, z);
        vertex(side, 1, 1, x1, y1, z1); vertex(side, 1, 0, x1, y, z1);

        Immediate.glNormal3f(-1.0f, 0.0f, 0.0f);
        vertex(side, 1, 0, x, y, z1); vertex(side, 1, 1, x, y1, z1);
        vertex(side, 0, 1, x, y1, z); vertex(side, 0, 0, x, y, z);

        Immediate.glNormal3f(0.0f, 0.0f, -1.0f);
        vertex(front, 0, 0, x, y, z); vertex(front, 0, 1, x, y1, z);
        vertex(front, 1, 1, x1, y1, z); vertex(front, 1, 0, x1, y, z);

        Immediate.glNormal3f(0.0f, 0.0f, 1.0f);
        vertex(top, 0, 0, x1, y, z1); vertex(top, 0, 1, x1, y1, z1);
        vertex(top, 1, 1, x, y1, z1); vertex(top, 1, 0, x, y, z1);

        Immediate.glNormal3f(0.0f, -1.0f, 0.0f);
        vertex(top, 0, 0, x, y, z); vertex(top, 1, 0, x1, y, z);
        vertex(top, 1, 1, x1, y, z1); vertex(top, 0, 1, x, y, z1);

        Immediate.glNormal3f(0.0f, 1.0f, 0.0f);
        vertex(front, 0, 0, x1, y1, z); vertex(front, 1, 0, x, y1, z);
        vertex(front, 1, 1, x, y1, z1); vertex(front, 0, 1, x1, y1, z1);

        Immediate.glEnd();
    }

    /** Tile grid over the 32x32 atlas with a half-texel inset per tile. */
    private static void vertex(int tile, int s, int t, float x, float y, float z)
    {
        // Tile n sits at column n % 4 and row n / 4; for tile 5, s runs from 8.5/32 = 0.2656 to
        // 15.5/32 = 0.4844, covering 7 texels inside the 8-texel cell.
        Immediate.glTexCoord2f((tile % 4 * 8 + 0.5f + 7 * s) / 32.0f,
                (tile / 4 * 8 + 0.5f + 7 * t) / 32.0f);
        Immediate.glVertex3f(x, y, z);
    }
}
