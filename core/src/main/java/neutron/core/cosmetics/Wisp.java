/*
 * Draws the wisp cosmetic: a bobbing, textured body of revolution built from a fixed profile, plus
 * two small double cones that orbit it. The static block precomputes unit-circle points that the
 * body and the sparks both use. draw returns without drawing when there is no frame or texture, or
 * when the texture for the id fails to bind.
 */
package neutron.core.cosmetics;

import org.lwjgl.opengl.GL11;

/**
 * Wisp — a floating, textured body of revolution with two orbiting sparks.
 */
public final class Wisp {
    private static final int SIDES = 8;
    /**
     * X and Z hold SIDES+1 points, so the last column repeats the first angle while its texture u
     * reaches 1.
     */
    private static final float[] X = new float[SIDES + 1];
    private static final float[] Z = new float[SIDES + 1];
    /**
     * HEIGHT, RADIUS and V are parallel profile tables: ring k sits at HEIGHT[k] with radius
     * RADIUS[k] and texture v V[k]. A radius of 0 at both ends closes the body to a point.
     */
    private static final float[] HEIGHT = {-1.60F, -1.00F, -0.50F, 0.60F, 1.05F, 1.45F};
    private static final float[] RADIUS = {0.0F, 0.85F, 1.40F, 1.40F, 0.95F, 0.0F};
    private static final float[] V = {0.0F, 0.1875F, 0.3125F, 0.6875F, 0.875F, 1.0F};

    static {
        for (int i = 0; i <= SIDES; i++) {
            // Because of i % SIDES, index 8 gets exactly the angle of index 0, so the seam closes
            // without rounding drift.
            final double angle = (i % SIDES) * Math.PI * 2.0D / SIDES;
            X[i] = (float) -Math.sin(angle);
            Z[i] = (float) Math.cos(angle);
        }
    }

    public static void draw(final String id, final Frame f) {
        if (f == null || f.texture == null || !f.texture.bind(id)) {
            return;
        }

        // One phase drives a small circular bob in x and y, a z sway and a slower yaw wobble.
        final double t = f.time * 1.9D;
        Immediate.glPushMatrix();
        try {
            Immediate.glTranslatef(0.55F + 0.24F * (float) Math.cos(t),
                    -2.55F + 0.32F * (float) Math.sin(t), 0.22F * (float) Math.sin(t));
            Immediate.glRotatef(12.0F * (float) Math.sin(t * 0.6D), 0.0F, 1.0F, 0.0F);
            Immediate.glBegin(GL11.GL_QUADS);
            // Five bands of eight quads each join ring band to ring band+1.
            for (int band = 0; band < HEIGHT.length - 1; band++) {
                for (int i = 0; i < SIDES; i++) {
                    vertex(i, band);
                    vertex(i, band + 1);
                    vertex(i + 1, band + 1);
                    vertex(i + 1, band);
                }
            }
            Immediate.glEnd();

            // The sparks come after the body within the same matrix, so they follow the bob. They
            // are tilted 19 degrees and spun 84 degrees per unit of time, wrapped to 360.
            Immediate.glRotatef(19.0F, 0.0F, 0.0F, 1.0F);
            Immediate.glRotatef((float) ((f.time * 84.0D) % 360.0D), 0.0F, 1.0F, 0.0F);
            spark(2.04F, 0.32F);
            spark(-1.91F, 0.21F);
        } finally {
            Immediate.glPopMatrix();
        }
    }

    private static void vertex(final int side, final int band) {
        final float y = HEIGHT[band];
        final float radius = RADIUS[band];
        final float x = X[side] * radius;
        final float z = Z[side] * radius;
        // The normal points from the origin to the vertex. At the poles the radius is 0 and the
        // length is |y|, which is nonzero for every height in the table.
        final float inverseLength = 1.0F / (float) Math.sqrt(radius * radius + y * y);
        Immediate.glNormal3f(x * inverseLength, y * inverseLength, z * inverseLength);
        Immediate.glTexCoord2f(side / (float) SIDES, V[band]);
        Immediate.glVertex3f(x, y, z);
    }

    private static void spark(final float x, final float size) {
        Immediate.glBegin(GL11.GL_TRIANGLES);
        // Stepping by two uses every other circle point, so each cone has four sides; next reaches
        // index 8, which the extra table entry covers.
        for (int i = 0; i < SIDES; i += 2) {
            final int next = i + 2;
            // The sum of two neighbouring unit points is scaled by the same factor as the y part,
            // so the normal leans outwards and down for the lower cone and outwards and up for the
            // upper cone.
            final float nx = (X[i] + X[next]) * 0.57735F;
            final float nz = (Z[i] + Z[next]) * 0.57735F;
            Immediate.glNormal3f(nx, -0.57735F, nz);
            // All lower faces sample one texture point and all upper faces another, so each cone
            // takes a single texel's colour.
            Immediate.glTexCoord2f(104F / 512F, 112F / 512F);
            Immediate.glVertex3f(x, -size * 1.60F, 0.0F);
            Immediate.glVertex3f(x + size * X[i], 0.0F, size * Z[i]);
            Immediate.glVertex3f(x + size * X[next], 0.0F, size * Z[next]);
            Immediate.glNormal3f(nx, 0.57735F, nz);
            Immediate.glTexCoord2f(104F / 512F, 144F / 512F);
            Immediate.glVertex3f(x, size * 1.60F, 0.0F);
            Immediate.glVertex3f(x + size * X[next], 0.0F, size * Z[next]);
            Immediate.glVertex3f(x + size * X[i], 0.0F, size * Z[i]);
        }
        Immediate.glEnd();
    }

}
