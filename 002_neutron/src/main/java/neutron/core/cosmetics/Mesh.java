/*
 * Draws an axis-aligned box from a corner and positive extents as six GL quads, colouring each
 * face with the packed RGB scaled by a fixed per-face shade. Texturing is switched off and colour
 * material and filled polygons are switched on. All of it is restored from the attribute stack
 * afterwards, so callers keep their own colour and enable state.
 */
package neutron.core.cosmetics;

import org.lwjgl.opengl.GL11;

/**
 * Untextured, flat-coloured cuboids; each face gets its own shade of the colour so the
 * shape reads without lighting.
 */
public final class Mesh {

    private Mesh() {}

    public static void box(final float x, final float y, final float z,
            final float dx, final float dy, final float dz, final int rgb)
    {
        // The negated conjunction also skips NaN extents, which fail every comparison, along with
        // zero and negative ones.
        if (!(dx > 0.0f && dy > 0.0f && dz > 0.0f))
        {
            return;
        }
        final float x1 = x + dx, y1 = y + dy, z1 = z + dz;
        // Unpacks 0xRRGGBB into 0–1 channels; 0xFF8000 gives 1.0, 0.502 and 0.0, which the top
        // face's 0.60 shade turns into 0.6, 0.301 and 0.
        final float cr = ((rgb >>> 16) & 0xFF) / 255f, cg = ((rgb >>> 8) & 0xFF) / 255f,
                cb = (rgb & 0xFF) / 255f;

        GL11.glPushAttrib(GL11.GL_CURRENT_BIT | GL11.GL_POLYGON_BIT | GL11.GL_LIGHTING_BIT
                | GL11.GL_ENABLE_BIT);
        try
        {
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glColorMaterial(GL11.GL_FRONT_AND_BACK, GL11.GL_AMBIENT_AND_DIFFUSE);
            GL11.glEnable(GL11.GL_COLOR_MATERIAL);
            GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
            GL11.glBegin(GL11.GL_QUADS);
            try
            {
                face(0.0f, -1.0f, 0.0f, cr, cg, cb, 1.00f); // bottom
                GL11.glVertex3f(x, y, z); GL11.glVertex3f(x1, y, z);
                GL11.glVertex3f(x1, y, z1); GL11.glVertex3f(x, y, z1);

                face(0.0f, 1.0f, 0.0f, cr, cg, cb, 0.60f); // top
                GL11.glVertex3f(x, y1, z); GL11.glVertex3f(x, y1, z1);
                GL11.glVertex3f(x1, y1, z1); GL11.glVertex3f(x1, y1, z);

                face(0.0f, 0.0f, -1.0f, cr, cg, cb, 0.94f); // north
                GL11.glVertex3f(x, y, z); GL11.glVertex3f(x, y1, z);
                GL11.glVertex3f(x1, y1, z); GL11.glVertex3f(x1, y, z);

                face(0.0f, 0.0f, 1.0f, cr, cg, cb, 0.80f); // south
                GL11.glVertex3f(x, y, z1); GL11.glVertex3f(x1, y, z1);
                GL11.glVertex3f(x1, y1, z1); GL11.glVertex3f(x, y1, z1);

                face(-1.0f, 0.0f, 0.0f, cr, cg, cb, 0.86f); // west
                GL11.glVertex3f(x, y, z); GL11.glVertex3f(x, y, z1);
                GL11.glVertex3f(x, y1, z1); GL11.glVertex3f(x, y1, z);

                face(1.0f, 0.0f, 0.0f, cr, cg, cb, 0.72f); // east
                GL11.glVertex3f(x1, y, z); GL11.glVertex3f(x1, y1, z);
                GL11.glVertex3f(x1, y1, z1); GL11.glVertex3f(x1, y, z1);
            }
            finally
            {
                // glEnd sits in a finally block so an exception between the vertex calls still
                // closes the begin/end block before the attributes are popped.
                GL11.glEnd();
            }
        }
        finally
        {
            GL11.glPopAttrib();
        }
    }

    private static void face(final float nx, final float ny, final float nz,
            final float cr, final float cg, final float cb, final float shade)
    {
        // The normal and colour set here apply to the four vertices that follow, because GL keeps
        // them as current state.
        GL11.glNormal3f(nx, ny, nz);
        GL11.glColor3f(cr * shade, cg * shade, cb * shade);
    }
}
