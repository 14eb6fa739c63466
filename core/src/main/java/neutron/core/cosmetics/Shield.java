/*
 * Builds 3D shield models in immediate-mode OpenGL. Ids that ShieldDesign supports are handed to
 * it, and it draws each layer through the plate callback. Only "crest" and "prism" use the fixed
 * outlines here; any other id draws nothing. Those two are stacked along z from back to front: a
 * back cap at -0.6, rim walls to 0.4, a bevel rising to 0.85, then a front face shrunk by INSET
 * and tinted from frame.color. Behind them sit a two-band mount and a grip bar. Each path saves
 * the GL attributes it changes and restores them in a finally block.
 */
package neutron.core.cosmetics;

import org.lwjgl.opengl.GL11;

/** Hand-built 3D shield models. */
public final class Shield {
    /**
     * Points are listed so that the edge normal in sides points outward. For example, the first
     * edge from (-5,-8) to (5,-8) gets normal (0,-1), away from the body. Both outlines span x
     * -6..6 and y -8..8, which is the range cap maps onto texture coordinates.
     */
    static final float[][] CREST = {
            {-5f, -8f}, {5f, -8f}, {6f, -6f}, {5.5f, 1.5f}, {4f, 4.5f}, {0f, 8f}, {-4f, 4.5f}, {-5.5f, 1.5f}, {-6f, -6f}};
    static final float[][] PRISM = {
            {0f, -8f}, {4f, -6f}, {6f, -2f}, {6f, 2f}, {3f, 6f}, {0f, 8f}, {-3f, 6f}, {-6f, 2f}, {-6f, -2f}, {-4f, -6f}};
    static final float[][] GRIP_BAR = {{-0.65f, -3f}, {0.65f, -3f}, {0.65f, 3f}, {-0.65f, 3f}};
    static final float[][] UPPER_MOUNT = {{-0.65f, -3f}, {0.65f, -3f}, {0.65f, -2f}, {-0.65f, -2f}};
    static final float[][] LOWER_MOUNT = {{-0.65f, 2f}, {0.65f, 2f}, {0.65f, 3f}, {-0.65f, 3f}};
    static final float INSET = 0.9f;

    private Shield() {}

    public static void draw(String id, Frame frame) {
        if (frame == null) return;
        // glColorMaterial makes glColor set the ambient and diffuse material, so the colours plate
        // sets stay visible under lighting. Pushing the lighting and enable bits undoes this
        // afterwards.
        if (ShieldDesign.supports(id)) {
            GL11.glPushAttrib(GL11.GL_CURRENT_BIT | GL11.GL_LIGHTING_BIT | GL11.GL_ENABLE_BIT);
            try {
                GL11.glDisable(GL11.GL_TEXTURE_2D);
                GL11.glColorMaterial(GL11.GL_FRONT_AND_BACK, GL11.GL_AMBIENT_AND_DIFFUSE);
                GL11.glEnable(GL11.GL_COLOR_MATERIAL);
                ShieldDesign.draw(id, frame.color, Shield::plate);
            } finally { GL11.glPopAttrib(); }
            return;
        }
        boolean crest = "crest".equals(id);
        if (!crest && !"prism".equals(id)) return;
        float[][] outline = crest ? CREST : PRISM;
        // GL_TEXTURE_BIT is saved because frame.texture.bind may change the bound 2D texture
        // below.
        GL11.glPushAttrib(GL11.GL_CURRENT_BIT | GL11.GL_ENABLE_BIT | GL11.GL_TEXTURE_BIT);
        try {
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glColor3f(0.20f, 0.18f, 0.17f); cap(outline, 1f, -0.6f, false, false);
            GL11.glColor3f(0.29f, 0.32f, 0.35f); sides(outline, -0.6f, 0.4f);
            GL11.glColor3f(crest ? 0.84f : 0.68f, crest ? 0.67f : 0.83f, crest ? 0.38f : 0.90f);
            bevel(outline);
            // Solid upper and lower bands with an open middle window.
            GL11.glColor3f(0.32f, 0.33f, 0.34f); sides(UPPER_MOUNT, -1.8f, -0.6f); sides(LOWER_MOUNT, -1.8f, -0.6f);
            // Wooden grip.
            GL11.glColor3f(0.38f, 0.24f, 0.17f); sides(GRIP_BAR, -2.7f, -1.8f);
            cap(GRIP_BAR, 1f, -2.7f, false, false); cap(GRIP_BAR, 1f, -1.8f, true, false);
            // The face is textured only when a texture source exists and it bound an image for id.
            // Otherwise it is drawn in plain colour.
            boolean textured = frame.texture != null && frame.texture.bind(id);
            if (textured) GL11.glEnable(GL11.GL_TEXTURE_2D); else GL11.glDisable(GL11.GL_TEXTURE_2D);
            // frame.color is packed 0xRRGGBB. For example, 0x3366CC gives 0.2, 0.4, 0.8.
            GL11.glColor3f(((frame.color >> 16) & 255) / 255f, ((frame.color >> 8) & 255) / 255f, (frame.color & 255) / 255f);
            // Scale 0.9 and z 0.85 match the inner ring of bevel, so the face closes the top of
            // the bevel exactly.
            cap(outline, INSET, 0.85f, true, textured);
        } finally { GL11.glPopAttrib(); }
    }

    /**
     * Callback for ShieldDesign: the walls between back and front take the edge colour, and both
     * caps take the face colour.
     */
    private static void plate(float[][] outline, float back, float front, int face, int edge) {
        color(edge); sides(outline, back, front);
        color(face); cap(outline, 1f, back, false, false); cap(outline, 1f, front, true, false);
    }

    /**
     * The byte casts keep only the low 8 bits of each shift, so any bits above 0xFFFFFF are
     * ignored.
     */
    private static void color(int rgb) {
        GL11.glColor3ub((byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb);
    }

    /**
     * Draws the outline as one fan from its first listed point, so the outline must be convex.
     * Back caps walk the points in reverse, which flips the winding to match the -z normal.
     */
    private static void cap(float[][] outline, float scale, float z, boolean front, boolean textured) {
        GL11.glBegin(GL11.GL_TRIANGLE_FAN);
        GL11.glNormal3f(0f, 0f, front ? 1f : -1f);
        for (int i = 0; i < outline.length; i++) {
            float[] p = outline[front ? i : outline.length - 1 - i];
            // Maps x -6..6 to u 0..1 and y -8..8 to v 0..1, independent of scale.
            if (textured) GL11.glTexCoord2f(0.5f + p[0] / 12f, 0.5f + p[1] / 16f);
            GL11.glVertex3f(p[0] * scale, p[1] * scale, z);
        } GL11.glEnd();
    }

    /**
     * One quad per edge, including the closing edge from the last point to the first. Two equal
     * consecutive points would give a zero length, which makes the normal NaN.
     */
    private static void sides(float[][] outline, float back, float front) {
        GL11.glBegin(GL11.GL_QUADS);
        for (int i = 0; i < outline.length; i++) {
            float[] a = outline[i], b = outline[(i + 1) % outline.length];
            float dx = b[0] - a[0], dy = b[1] - a[1];
            float length = (float) Math.sqrt(dx * dx + dy * dy);
            GL11.glNormal3f(dy / length, -dx / length, 0f);
            GL11.glVertex3f(a[0], a[1], back); GL11.glVertex3f(b[0], b[1], back);
            GL11.glVertex3f(b[0], b[1], front); GL11.glVertex3f(a[0], a[1], front);
        } GL11.glEnd();
    }

    /**
     * Joins the full outline at z 0.4 to a 0.9-scaled copy at z 0.85.
     */
    private static void bevel(float[][] outline) {
        GL11.glBegin(GL11.GL_QUADS);
        for (int i = 0; i < outline.length; i++) {
            float[] a = outline[i], b = outline[(i + 1) % outline.length];
            // The outward edge normal is scaled by 0.45, the bevel's rise from 0.4 to 0.85. nz
            // uses the 2D cross product of a and b, which is the edge length times its distance
            // from the origin. This leans the normal toward +z as the ring narrows.
            float nx = (b[1] - a[1]) * 0.45f, ny = (a[0] - b[0]) * 0.45f;
            float nz = (a[0] * b[1] - a[1] * b[0]) * 0.100000024f;
            float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            GL11.glNormal3f(nx / length, ny / length, nz / length);
            GL11.glVertex3f(a[0], a[1], 0.4f); GL11.glVertex3f(b[0], b[1], 0.4f);
            GL11.glVertex3f(b[0] * .9f, b[1] * .9f, 0.85f); GL11.glVertex3f(a[0] * .9f, a[1] * .9f, 0.85f);
        } GL11.glEnd();
    }
}
