/*
 * Draws the jelly pet, and only for the id "jelly": five flat-coloured slabs through Mesh, two
 * untextured cap quads and four textured walls, all under one squash scale driven by frame.time.
 * GL attribute and matrix state are pushed on entry and popped in a finally block, so the scale,
 * rotations, colour and texture switches never reach the caller, including on the early return
 * when the texture fails to bind.
 */
package neutron.core.cosmetics;

import org.lwjgl.opengl.GL11;

/**
 * Jelly pet: coloured slabs for the plate, the top and the toppings, textured side walls
 * around them, all on a slow volume-preserving squash and stretch.
 */
public final class Jelly {

    private Jelly() {}

    public static void draw(String id, Frame frame)
    {
        if (!"jelly".equals(id) || frame == null || frame.texture == null)
        {
            return;
        }
        // Attributes are pushed before the matrix and popped in reverse order below; a failed bind
        // returns through the finally block, so both stacks stay balanced.
        Immediate.glPushAttrib(GL11.GL_TEXTURE_BIT | GL11.GL_ENABLE_BIT | GL11.GL_CURRENT_BIT);
        Immediate.glPushMatrix();
        try
        {
            if (!frame.texture.bind(id))
            {
                return;
            }
            // Stretch on Y and shrink X/Z by 1/sqrt so the volume stays the same.
            final float squash = 1f + 0.105f * (float) Math.sin(frame.time * 4.8d);
            // Squash swings between 0.895 and 1.105; at the peak side is 1/sqrt(1.105) ≈ 0.951,
            // and 0.951 × 0.951 × 1.105 ≈ 1.
            float side = (float) (1.0d / Math.sqrt(squash));
            Immediate.glScalef(side, squash, side);
            Immediate.glDisable(GL11.GL_TEXTURE_2D);

            Mesh.box(-1.55f, -0.45f, -1.55f, 3.1f, 0.45f, 3.1f, 0x874D99);
            Mesh.box(-1.55f, -3.65f, -1.55f, 3.1f, 0.30f, 3.1f, 0xEAA0C6);
            Mesh.box(-0.30f, -4.05f, -0.25f, 0.40f, 0.40f, 0.45f, 0x457F69);
            Mesh.box(-1.05f, -4.32f, -0.36f, 0.88f, 0.36f, 0.65f, 0x65B98B);
            Mesh.box( 0.02f, -4.14f, -0.10f, 0.70f, 0.28f, 0.56f, 0x9BDB96);

            // The caps span ±1.8 on X and Z, wider than the slabs' ±1.55, at -3.35 and -0.45, the
            // same heights as the wall edges, so they close the box the walls form.
            Immediate.glBegin(GL11.GL_QUADS);
            Immediate.glColor3f(0.88f, 0.55f, 0.73f);
            Immediate.glNormal3f(0.0f, -1.0f, 0.0f);
            Immediate.glVertex3f(-1.8f, -3.35f, -1.8f);
            Immediate.glVertex3f(1.8f, -3.35f, -1.8f);
            Immediate.glVertex3f(1.8f, -3.35f, 1.8f);
            Immediate.glVertex3f(-1.8f, -3.35f, 1.8f);
            Immediate.glColor3f(0.58f, 0.32f, 0.56f);
            Immediate.glNormal3f(0.0f, 1.0f, 0.0f);
            Immediate.glVertex3f(-1.8f, -0.45f, 1.8f);
            Immediate.glVertex3f(1.8f, -0.45f, 1.8f);
            Immediate.glVertex3f(1.8f, -0.45f, -1.8f);
            Immediate.glVertex3f(-1.8f, -0.45f, -1.8f);
            Immediate.glEnd();
            Immediate.glEnable(GL11.GL_TEXTURE_2D);
            Immediate.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

            // Four textured walls; the first uses the left half of the texture, the rest the right.
            for (int i = 0; i < 4; i++)
            {
                // Each pass draws one wall at z = -1.8 and then turns the matrix 90° about Y, so
                // four passes cover all sides; the accumulated rotation is dropped by the pop.
                final float original = i == 0 ? 0.0f : 0.5f;
                Immediate.glBegin(GL11.GL_QUADS);
                Immediate.glNormal3f(0.0f, 0.0f, -1.0f);
                vertex(original, 0.0f, -1.8f, -3.35f);
                vertex(original, 1.0f, -1.8f, -0.45f);
                vertex(original + 0.5f, 1.0f, 1.8f, -0.45f);
                vertex(original + 0.5f, 0.0f, 1.8f, -3.35f);
                Immediate.glEnd();
                Immediate.glRotatef(90.0f, 0.0f, 1.0f, 0.0f);
            }
        }
        finally
        {
            Immediate.glPopMatrix();
            Immediate.glPopAttrib();
        }
    }

    private static void vertex(float s, float t, float x, float y)
    {
        Immediate.glTexCoord2f(s, t);
        Immediate.glVertex3f(x, y, -1.8f);
    }
}
