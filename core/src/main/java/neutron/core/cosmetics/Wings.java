/*
 * Draws one wing cosmetic per render frame in immediate-mode OpenGL. draw first asks FacetedWings
 * for a model matching the id and, if there is one, passes it to drawFacets with a Sink that turns
 * each facet into a normal, a colour and quad vertices. Otherwise only "fin" and "glider" are
 * drawn, as a centre block plus two mirrored halves made of Mesh boxes, each half under its own
 * pushed matrix. Every change to GL state is wrapped in a push and pop of attributes, so texture,
 * lighting and colour return to what the caller had.
 */
package neutron.core.cosmetics;

import org.lwjgl.opengl.GL11;

/**
 * Wing cosmetics. The simple models ({@code fin}, {@code glider}) build their
 * boxes in mirrored pairs (side = ±1); other ids are drawn through
 * {@link FacetedWings} as lit, per-facet coloured quads.
 */
public final class Wings {

    private Wings() {}

    public static void draw(final String id, final Frame f) {
        if (f == null) {
            return;
        }
        final FacetedWings faceted = FacetedWings.forId(id);
        if (faceted != null) {
            drawFacets(faceted, f);
            return;
        }
        final boolean fin = "fin".equals(id);
        final boolean glider = "glider".equals(id);
        if (!fin && !glider) {
            return;
        }
        // The swing is a sine of frame time, so the spread oscillates: fin between 12 and 20
        // degrees (16 ± 4), glider between 10 and 14 degrees (12 ± 2).
        final float swing = (float) Math.sin(f.time * (fin ? 2.4D : 1.5D));
        final float spread = fin ? 16.0F + 4.0F * swing : 12.0F + 2.0F * swing;

        GL11.glPushAttrib(GL11.GL_CURRENT_BIT | GL11.GL_ENABLE_BIT);
        try {
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            // The centre block is drawn before any half is rotated, so both halves share it.
            Mesh.box(-2.0F, 1.0F, 0.0F, 4.0F, 3.0F, 1.5F, fin ? 0x193E49 : 0x4C3931);
            // side is -1 and then 1; it flips the translate, the yaw and each box's x range, so
            // the second half is the mirror image of the first.
            for (int side = -1; side <= 1; side += 2) {
                GL11.glPushMatrix();
                try {
                    GL11.glTranslatef(side * 1.75F, 2.5F, 1.25F);
                    // The yaw sign is the opposite of side, so both halves open outwards from the
                    // centre by the same spread.
                    GL11.glRotatef(-side * spread, 0.0F, 1.0F, 0.0F);
                    if (fin) {
                        fin(side, f.color);
                    } else {
                        GL11.glRotatef(25.0F, 1.0F, 0.0F, 0.0F);
                        glider(side, f.color);
                    }
                } finally {
                    GL11.glPopMatrix();
                }
            }
        } finally {
            GL11.glPopAttrib();
        }
    }

    /**
     * Adapter handed to FacetedWings.draw. face sets the normal and colour for the vertices that
     * follow, and vertex emits them inside the GL_QUADS block that drawFacets opens.
     */
    private static final FacetedWings.Sink FACETS = new FacetedWings.Sink() {
        @Override
        public void face(final float nx, final float ny, final float nz, final int rgb) {
            GL11.glNormal3f(nx, ny, nz);
            // Each channel is shifted down and cut to its low byte by the cast; 0x399C98 gives
            // 0x39, 0x9C and 0x98. glColor3ub reads the bytes as unsigned, so values above 127
            // keep their brightness.
            GL11.glColor3ub((byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb);
        }

        @Override
        public void vertex(final float x, final float y, final float z) {
            GL11.glVertex3f(x, y, z);
        }
    };

    /**
     * Render the faceted wings. Normals and colour are emitted <i>per facet</i>;
     * {@code GL_COLOR_MATERIAL} lets {@code glColor} drive the ambient and diffuse
     * material, so the wing stays lit by the scene light. Enable, lighting,
     * polygon and current state are restored afterwards.
     */
    private static void drawFacets(final FacetedWings model, final Frame f) {
        GL11.glPushAttrib(GL11.GL_ENABLE_BIT | GL11.GL_LIGHTING_BIT | GL11.GL_POLYGON_BIT | GL11.GL_CURRENT_BIT);
        try {
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            // glColor drives the ambient and diffuse colour of each facet while
            // lighting stays on.
            GL11.glColorMaterial(GL11.GL_FRONT_AND_BACK, GL11.GL_AMBIENT_AND_DIFFUSE);
            GL11.glEnable(GL11.GL_COLOR_MATERIAL);
            // Filled quads on both faces.
            GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
            // glEnd is in a finally block so that a throw from model.draw still closes the begin
            // block before the attributes are popped.
            GL11.glBegin(GL11.GL_QUADS);
            try {
                model.draw(FACETS, f.color, f.time, f.forward);
            } finally {
                GL11.glEnd();
            }
        } finally {
            GL11.glPopAttrib();
        }
    }

    /** Fin — three angled vanes plus a central stem with an accent cap. */
    private static void fin(final int side, final int accent) {
        for (int i = 0; i < 3; i++) {
            GL11.glPushMatrix();
            try {
                // Vane i is tilted 88, 62 and 36 degrees about z, and it grows taller (h = 6, 8,
                // 10) and sits further out in z (0, 0.42, 0.84).
                GL11.glRotatef(side * (88 - 26 * i), 0.0F, 0.0F, 1.0F);
                final float h = 6 + 2 * i;
                final float z = 0.42F * i;
                box(side, -0.7F, -h, z, 1.45F, h, 0.7F, 0x215865);
                box(side, 0.75F, 1.5F - h, z + 0.1F, 1.1F, h - 2.0F, 0.5F, 0x399C98);
                box(side, -0.7F, -h - 1.0F, z + 0.08F, 0.85F, 1.0F, 0.54F, 0x85E1CA);
            } finally {
                GL11.glPopMatrix();
            }
        }
        box(side, -1.0F, -1.0F, 0.85F, 2.0F, 2.0F, 1.0F, 0x244951);
        box(side, -0.45F, -0.45F, 1.85F, 0.9F, 0.9F, 0.2F, accent);
    }

    /** Glider — four layered panels, each with a spar and a rib, plus an accent tip. */
    private static void glider(final int side, final int accent) {
        for (int i = 0; i < 4; i++) {
            // Each panel steps 3 units out and 0.7 units up while its chord shrinks from 6 to 3,
            // which gives the stepped outline.
            final float x = i * 3;
            final float y = i * 0.7F;
            final float chord = 6 - i;
            // Panels alternate between two colours by even and odd index.
            box(side, x, y, 0.0F, 3.0F, chord, 0.45F, i % 2 == 0 ? 0xC05A36 : 0xE4944F);
            box(side, x, y - 0.35F, -0.1F, 3.0F, 0.7F, 0.75F, 0x503C34);
            box(side, x, y + 0.35F, 0.45F, 0.4F, chord - 0.35F, 0.24F, 0x84513D);
        }
        box(side, 11.0F, 2.6F, 0.45F, 0.75F, 2.15F, 0.12F, accent);
    }

    /**
     * For side -1 the box is reflected about x = 0, so the range [x, x+w] becomes [-x-w, -x]; for
     * example x = 0.75 and w = 1.1 map to -1.85 to -0.75. Only x is mirrored; y, z and the sizes
     * are unchanged.
     */
    private static void box(final int side, final float x, final float y,
            final float z, final float w, final float h, final float d, final int rgb) {
        Mesh.box(side > 0 ? x : -x - w, y, z, w, h, d, rgb);
    }
}
