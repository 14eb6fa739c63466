/*
 * Draws a thick cape as a strip of segments whose spine follows frame.cloth points. The cloth is
 * stepped on every draw. Each segment emits four quads (outer, inner, left and right sides), and
 * flat caps close the top and bottom. Texture frames are stacked vertically and advance eight
 * times per second.
 */
package neutron.core.cosmetics;

import org.lwjgl.opengl.GL11;

/** Segmented cape that follows the cloth simulation, with animated texture frames. */
public final class WavyCape {
    private static final float HALF_WIDTH = 5f, THICKNESS = 1f;

    public static void draw(String id, Frame frame) {
        if (frame == null || frame.texture == null || !frame.texture.bind(id)) return;
        // The segment count is clamped to 4..32 whatever frame.segments holds.
        frame.cloth.update(frame); int segments = Math.max(4, Math.min(32, frame.segments));
        CapeAtlas atlas = CapeAtlas.forItem(id);
        int frames = Math.max(1, frame.frames);
        // floorMod keeps the index non-negative for negative time. For example, time 1.3 with 4
        // frames gives floor(10.4) = 10, then 10 mod 4 = 2.
        int animationFrame = (int)Math.floorMod((long)Math.floor(frame.time * 8.0), frames);
        // One texel row in v: the texture holds atlas.height rows per frame times frames. With
        // height 32 and 4 frames this is 1/128.
        float frameHeight = 1f / ((float)atlas.height * frames);
        float yOffset = (float)animationFrame / frames;
        float x = frame.cloth.x(0), y = frame.cloth.y(0), z = frame.cloth.z(0);
        float v = yOffset + frameHeight;
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glNormal3f(0f, -1f, 0f);
        atlas.vertex(x - HALF_WIDTH, y, z, 11, yOffset); atlas.vertex(x + HALF_WIDTH, y, z, 1, yOffset);
        atlas.vertex(x + HALF_WIDTH, y, z + THICKNESS, 1, v); atlas.vertex(x - HALF_WIDTH, y, z + THICKNESS, 11, v);
        for (int i = 1; i <= segments; i++) {
            float nx = frame.cloth.x(i), ny = frame.cloth.y(i), nz = frame.cloth.z(i);
            // v advances to 17 rows by the last segment. For example, with 16 segments, i = 8
            // reaches row 9.
            float nv = yOffset + frameHeight * (1f + 16f * i / segments);
            float left = x - HALF_WIDTH, right = x + HALF_WIDTH, nleft = nx - HALF_WIDTH, nright = nx + HALF_WIDTH;
            float z0 = z + THICKNESS, z1 = nz + THICKNESS;
            float dx = nx - x, dy = ny - y, dz = nz - z;
            // Returns 0 for coincident points, so the normal becomes zero rather than NaN.
            float l = inverseLength(dy, dz);
            GL11.glNormal3f(0f, -dz * l, dy * l);
            atlas.vertex(left, y, z0, 11, v); atlas.vertex(right, y, z0, 1, v);
            atlas.vertex(nright, ny, z1, 1, nv); atlas.vertex(nleft, ny, z1, 11, nv);
            GL11.glNormal3f(0f, dz * l, -dy * l);
            atlas.vertex(right, y, z, 22, v); atlas.vertex(left, y, z, 12, v);
            atlas.vertex(nleft, ny, nz, 12, nv); atlas.vertex(nright, ny, nz, 22, nv);
            l = inverseLength(dx, dy);
            GL11.glNormal3f(-dy * l, dx * l, 0f);
            atlas.vertex(left, y, z, 12, v); atlas.vertex(left, y, z0, 11, v);
            atlas.vertex(nleft, ny, z1, 11, nv); atlas.vertex(nleft, ny, nz, 12, nv);
            GL11.glNormal3f(dy * l, -dx * l, 0f);
            atlas.vertex(right, y, z0, 1, v); atlas.vertex(right, y, z, 0, v);
            atlas.vertex(nright, ny, nz, 0, nv); atlas.vertex(nright, ny, z1, 1, nv);
            x = nx; y = ny; z = nz; v = nv;
        }
        // x, y and z now hold the last cloth point, so the bottom cap closes the strip's end.
        GL11.glNormal3f(0f, 1f, 0f);
        atlas.vertex(x - HALF_WIDTH, y, z + THICKNESS, 21, yOffset + frameHeight);
        atlas.vertex(x + HALF_WIDTH, y, z + THICKNESS, 11, yOffset + frameHeight);
        atlas.vertex(x + HALF_WIDTH, y, z, 11, yOffset);
        atlas.vertex(x - HALF_WIDTH, y, z, 21, yOffset);
        GL11.glEnd();
    }

    private static float inverseLength(float a, float b) {
        float length = (float)Math.sqrt(a * a + b * b);
        return length > 0f ? 1f / length : 0f;
    }
}
