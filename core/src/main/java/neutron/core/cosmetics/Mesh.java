/*
 * Draws an axis-aligned box from a corner and positive extents as six GL quads, colouring each
 * face with the packed RGB scaled by a fixed per-face shade. Texturing is switched off and colour
 * material and filled polygons are switched on. All of it is restored from the attribute stack
 * afterwards, so callers keep their own colour and enable state.
 */
package neutron.core.cosmetics;

import neutron.spi.port.CosmeticGeometry;

import org.lwjgl.opengl.GL11;

/**
 * Untextured, flat-coloured cuboids; each face gets its own shade of the colour so the
 * shape reads without lighting. While a capture runs, the faces go to its sink as quads instead
 * of to GL, for the modern releases' wearables.
 */
public final class Mesh {

    private Mesh() {}

    /** The sink of the running capture; null draws with GL. */
    private static CosmeticGeometry.VertexSink capture;

    /** Runs draw with every box sent to sink rather than drawn. */
    static synchronized void capture(CosmeticGeometry.VertexSink sink, Runnable draw)
    {
        capture = sink;
        try
        {
            draw.run();
        }
        finally
        {
            capture = null;
        }
    }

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
        if (capture != null)
        {
            // The same faces, corners and shades as the GL path below.
            quad(capture, 0, -1, 0, rgb, 1.00f, x, y, z, x1, y, z, x1, y, z1, x, y, z1);
            quad(capture, 0, 1, 0, rgb, 0.60f, x, y1, z, x, y1, z1, x1, y1, z1, x1, y1, z);
            quad(capture, 0, 0, -1, rgb, 0.94f, x, y, z, x, y1, z, x1, y1, z, x1, y, z);
            quad(capture, 0, 0, 1, rgb, 0.80f, x, y, z1, x1, y, z1, x1, y1, z1, x, y1, z1);
            quad(capture, -1, 0, 0, rgb, 0.86f, x, y, z, x, y, z1, x, y1, z1, x, y1, z);
            quad(capture, 1, 0, 0, rgb, 0.72f, x1, y, z, x1, y1, z, x1, y1, z1, x1, y, z1);
            return;
        }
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

    /** One shaded, untextured quad from four corners given as x, y, z triples. */
    private static void quad(final CosmeticGeometry.VertexSink sink, final float nx, final float ny,
            final float nz, final int rgb, final float shade, final float... corners)
    {
        final int argb = 0xFF000000 | Math.round(((rgb >>> 16) & 0xFF) * shade) << 16
                | Math.round(((rgb >>> 8) & 0xFF) * shade) << 8 | Math.round((rgb & 0xFF) * shade);
        for (int i = 0; i < 12; i += 3)
        {
            sink.vertex(corners[i], corners[i + 1], corners[i + 2], nx, ny, nz, 0f, 0f, argb, false);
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
