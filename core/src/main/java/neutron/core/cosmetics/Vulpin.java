/*
 * Draws a fox companion from axis-aligned boxes textured from a 32x16 atlas of eight 8x8 tiles,
 * bound through frame.texture. A breathing sine of frame.time and a sit factor scale the body and
 * pose the head, ears and tail. Nested push and pop calls let the head, each ear and the tail
 * chain rotate about their own joints.
 */
package neutron.core.cosmetics;

import org.lwjgl.opengl.GL11;

/** Procedural fox companion built from textured boxes. */
public final class Vulpin {
    /**
     * Tile indices in a four-column grid. Column is tile % 4 and row is tile / 4, so NOSE (7)
     * covers u 24..32 and v 8..16.
     */
    private static final int FUR = 0, FACE = 1, BIB = 2, EAR = 3, SOCK = 4,
            CREAM = 5, BRUSH = 6, NOSE = 7;
    /**
     * Corner index bits select the far side of each axis: bit 0 adds w, bit 1 adds h, bit 2 adds
     * d. Rows line up with NORMALS.
     */
    private static final int[][] FACES = {
            {0, 2, 3, 1}, // back
            {5, 7, 6, 4}, // front
            {4, 6, 2, 0}, // left
            {1, 3, 7, 5}, // right
            {4, 0, 1, 5}, // bottom
            {2, 6, 7, 3}  // top
    };
    private static final int[][] NORMALS = {
            {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}
    };

    public static void draw(String id, Frame frame) {
        // Binding fails for ids with no texture, and then nothing is drawn.
        if (frame.texture == null || !frame.texture.bind(id)) return;
        Immediate.glEnable(GL11.GL_TEXTURE_2D); Immediate.glColor4f(1f, 1f, 1f, 1f);
        float breathe = (float) Math.sin(frame.time * 2.6);
        // Sneaking forces a full sit. Otherwise sit is |stride| capped at 1.
        float sit = frame.sneaking ? 1f : Math.min(1f, Math.abs(frame.stride));
        Immediate.glPushMatrix();
        // Squashes the body vertically. At full sit with breathe 0 the y scale is 0.88.
        Immediate.glScalef(1f, 1f + breathe * 0.018f - sit * 0.12f, 1f);
        box(-0.87f, -2.05f, -0.77f, 1.74f, 1.76f, 1.90f, 2, FUR); // body
        for (int side = -1; side <= 1; side += 2) { // tiny visible legs for a full fox silhouette
            float hipX = side * 0.55f;
            box(hipX - 0.24f, -1.18f, -0.92f, 0.48f, 1.18f, 0.68f, 4, SOCK);
            box(side * 0.80f - 0.34f, -1.17f, 0.09f, 0.68f, 1.17f, 1.12f, 0, FUR);
        }
        Immediate.glPushMatrix();
        Immediate.glTranslatef(0f, -1.95f, -0.36f);
        // The head yaws up to ±6° and pitches down up to 8° more when sitting.
        Immediate.glRotatef((float) Math.sin(frame.time * 1.4) * 6f, 0f, 1f, 0f);
        Immediate.glRotatef(breathe * 2.5f + sit * 8f, 1f, 0f, 0f);
        box(-1.22f, -1.57f, -0.96f, 2.44f, 1.75f, 1.79f, 1, FUR); // head
        box(-0.46f, -0.41f, -1.28f, 0.92f, 0.49f, 0.49f, 5, CREAM); // muzzle
        box(-0.23f, -0.47f, -1.36f, 0.46f, 0.25f, 0.25f, 7, NOSE); // nose
        for (int side = -1; side <= 1; side += 2) { // ears
            Immediate.glPushMatrix(); Immediate.glTranslatef(side * 0.74f, -1.50f, 0f);
            // side mirrors the tilt, so both ears lean outward by 12° ±3° around z.
            Immediate.glRotatef(side * (12f + breathe * 3f), 0f, 0f, 1f);
            box(-0.36f, -0.76f, -0.52f, 0.72f, 0.80f, 0.56f, 3, FUR);
            box(-0.19f, -1.02f, -0.46f, 0.38f, 0.28f, 0.42f, 7, NOSE); Immediate.glPopMatrix();
        }
        Immediate.glPopMatrix();
        Immediate.glPushMatrix(); Immediate.glTranslatef(0.41f, -0.54f, 0.84f);
        Immediate.glRotatef(28f + (float) Math.sin(frame.time * 2.0) * 11f, 0f, 1f, 0f);
        Immediate.glRotatef(-52f, 1f, 0f, 0f); // tail
        box(-0.36f, -1.31f, -0.32f, 0.72f, 1.36f, 0.72f, 6, BRUSH);
        // The second segment hinges at the end of the first and bends a further 41° (49° at full
        // sit).
        Immediate.glTranslatef(0f, -1.15f, 0f); Immediate.glRotatef(41f + sit * 8f, 1f, 0f, 0f);
        box(-0.52f, -0.91f, -0.50f, 1.04f, 1.02f, 1.00f, 6, BRUSH); // second tail segment
        box(-0.37f, -1.48f, -0.39f, 0.74f, 0.58f, 0.78f, 5, CREAM); // tail tip
        Immediate.glPopMatrix();
        Immediate.glPopMatrix();
    }

    /**
     * Face 0, the low-z face, uses frontTile. The other five faces use furTile.
     */
    private static void box(float x, float y, float z, float w, float h, float d,
                             int frontTile, int furTile) {
        Immediate.glBegin(GL11.GL_QUADS);
        for (int face = 0; face < FACES.length; face++) {
            int tile = face == 0 ? frontTile : furTile;
            int[] n = NORMALS[face]; Immediate.glNormal3f(n[0], n[1], n[2]);
            for (int index = 0; index < 4; index++) {
                int vertex = FACES[face][index];
                // Texture coordinates are inset 0.01 from the tile edges so samples stay inside
                // the tile. For CREAM (5), u runs 8.01..15.99 of 32 and v 8.01..15.99 of 16.
                float u = tile % 4 * 8 + (index >= 2 ? 7.99f : .01f);
                float v = tile / 4 * 8 + (index == 1 || index == 2 ? 7.99f : .01f);
                Immediate.glTexCoord2f(u / 32f, v / 16f);
                Immediate.glVertex3f(x + (vertex & 1) * w, y + (vertex >> 1 & 1) * h,
                        z + (vertex >> 2 & 1) * d);
            }
        }
        Immediate.glEnd();
    }
}
