/*
 * Draws a bandana in one of two ways. If WovenBandana has geometry for the id, its colored quads
 * are drawn with texturing off. For the "chevron" and "bandana" ids, when a texture binder is
 * present, four textured panels are drawn around the head, followed by a knot box and two tie
 * boxes in the frame's dye. Every attribute and matrix push is paired with a pop in a finally
 * block, so GL state is restored even when drawing throws or returns early.
 */
package neutron.core.cosmetics;

import neutron.core.portable.cosmetics.WovenBandana;

import org.lwjgl.opengl.GL11;

/** Bandanas drawn from woven geometry or from textured panels with a knot and ties. */
public final class Bandanas {
    private Bandanas() {}

    /**
     * vertex multiplies u by depth, so OUTER and INNER set both the depth of a face and its
     * half-width; TOP is the y of the band's fixed edge.
     */
    static final float OUTER = 4.56f;
    static final float INNER = 3.98f;
    static final float TOP = -7.25f;

    /** Draws a woven bandana, or a textured chevron or plain bandana with its knot and two ties. */
    public static void draw(String item, Frame frame) {
        if (frame == null) return;
        WovenBandana generated = WovenBandana.forId(item);
        if (generated != null) {
            GL11.glPushAttrib(GL11.GL_ENABLE_BIT | GL11.GL_CURRENT_BIT);
            try {
                GL11.glDisable(GL11.GL_TEXTURE_2D);
                GL11.glBegin(GL11.GL_QUADS);
                // The callback sets color and normal before glVertex3f because a vertex captures
                // the current color and normal when it is emitted.
                try { generated.draw(frame.color, (x, y, z, nx, ny, nz, r, g, b) -> {
                    GL11.glColor3f(r, g, b);
                    GL11.glNormal3f(nx, ny, nz);
                    GL11.glVertex3f(x, y, z);
                }); } finally { GL11.glEnd(); }
            } finally { GL11.glPopAttrib(); }
            return;
        }
        boolean chevron = "chevron".equals(item);
        int dye = frame.color;
        // Only the two textured ids are drawn, and only when a texture binder exists; any other id
        // draws nothing.
        if ((!chevron && !"bandana".equals(item)) || frame.texture == null) return;
        GL11.glPushAttrib(GL11.GL_TEXTURE_BIT | GL11.GL_ENABLE_BIT | GL11.GL_CURRENT_BIT);
        GL11.glPushMatrix();
        try {
            // The return inside try still runs the finally block, so the matrix and attributes
            // pushed above are popped.
            if (!frame.texture.bind(item)) return;
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
            float bottom = chevron ? -5.55f : -4.95f;
            // Unpacks 0xRRGGBB into 0..1 channels; 0xff8000 gives (1.0, 0.502, 0.0), which
            // GL_MODULATE multiplies into the texture.
            GL11.glColor3f(((dye >>> 16) & 0xff) / 255f, ((dye >>> 8) & 0xff) / 255f,
                (dye & 0xff) / 255f);
            for (int quarter = 0; quarter < 4; quarter++) {
                // For a chevron, only the first quarter moves the shared middle edge, from -5.55
                // to -4.5; both halves meet there, so one side carries a point.
                float mid = chevron && quarter == 0 ? bottom + 1.05f : bottom;
                GL11.glBegin(GL11.GL_QUADS);
                panel(-1f, 0f, bottom, mid);
                panel(0f, 1f, mid, bottom);
                GL11.glEnd();
                // Four 90° turns about y wrap the panels around the head and bring the rotation
                // back to where it started.
                GL11.glRotatef(90f, 0f, 1f, 0f);
            }
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            // The knot and ties are untextured solid boxes, placed at the outer face; the chevron
            // knot is offset 3 units in x.
            GL11.glTranslatef(chevron ? 3f : 0f, -5.7f, OUTER);
            Mesh.box(-0.8f, -0.7f, -0.12f, 1.6f, 1.35f, 1.0f, dye);
            tie(-25f, chevron ? 2.1f : 3.9f, dye);
            tie(33f, chevron ? 1.7f : 3.1f, dye);
        } finally {
            GL11.glPopMatrix();
            GL11.glPopAttrib();
        }
    }

    /**
     * Push and pop isolate the z rotation, so the second tie starts from the knot's transform
     * rather than the first tie's.
     */
    private static void tie(float angle, float length, int dye) {
        GL11.glPushMatrix();
        try {
            GL11.glRotatef(angle, 0f, 0f, 1f);
            Mesh.box(-0.45f, 0.1f, 0.15f, 0.9f, length, 0.48f, dye);
        } finally {
            GL11.glPopMatrix();
        }
    }

    /**
     * Draws the outer face, then thin strips along the TOP edge and along the lower edge; outer
     * and inner are the lower-edge y at minU and maxU. The strips sample one texel row, at v 1/16
     * and 15/16.
     */
    private static void panel(float minU, float maxU, float outer, float inner) {
        GL11.glNormal3f(0f, 0f, -1f);
        vertex(minU, TOP, OUTER, 0f);
        vertex(minU, outer, OUTER, 1f);
        vertex(maxU, inner, OUTER, 1f);
        vertex(maxU, TOP, OUTER, 0f);
        GL11.glNormal3f(0f, -1f, 0f);
        vertex(minU, TOP, INNER, 1f / 16f);
        vertex(minU, TOP, OUTER, 1f / 16f);
        vertex(maxU, TOP, OUTER, 1f / 16f);
        vertex(maxU, TOP, INNER, 1f / 16f);
        GL11.glNormal3f(0f, 1f, 0f);
        vertex(minU, outer, OUTER, 15f / 16f);
        vertex(minU, outer, INNER, 15f / 16f);
        vertex(maxU, inner, INNER, 15f / 16f);
        vertex(maxU, inner, OUTER, 15f / 16f);
    }

    /**
     * Maps u in [-1, 1] to texture s in [0, 1] and to x = u·depth; for example, u = -1 at OUTER
     * gives s 0, x -4.56, z -4.56.
     */
    private static void vertex(float u, float y, float depth, float v) {
        GL11.glTexCoord2f((u + 1f) * 0.5f, v);
        GL11.glVertex3f(u * depth, y, -depth);
    }
}
