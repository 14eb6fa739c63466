/*
 * Draws a rigid box cape as a set of textured quads. The cape is hinged at its top edge and tilted
 * by pitch and roll values computed from the frame's motion fields. The texture is treated as a
 * vertical stack of equal frames that play at 8 per second. Nothing is drawn unless the frame's
 * texture hook binds the item.
 */
package neutron.core.cosmetics;

import org.lwjgl.opengl.GL11;

/**
 * A rigid box cape (10 x 16 x 1 model pixels) hinged at its top edge. The frame's motion tilts it
 * back and sideways, and taller textures are played as a flipbook.
 */
public final class RigidCape {
    public static void draw(String item, Frame f) {
        // A missing frame or hook, or a bind that reports failure, leaves GL untouched.
        if (f == null || f.texture == null || !f.texture.bind(item)) return;
        CapeAtlas atlas = CapeAtlas.forItem(item);
        int frames = Math.max(1, f.frames);
        // floorMod keeps the index non-negative: at time 1.3 with 2 frames, floor(10.4) = 10 and
        // 10 mod 2 = 0.
        int frame = (int) Math.floorMod((long) Math.floor(f.time * 8.0), frames); // 8 fps flipbook
        // One texel row of a single frame within the full stacked texture.
        float vStep = 1.0f / ((float) atlas.height * frames); // one image row within a frame
        // The cape's faces run from one row below the frame's top to 17 rows down.
        float vBase = frame / (float) frames, top = vBase + vStep, hem = vBase + 17.0f * vStep;

        // Example: not sneaking, intensity 1, forward 1, lift and stride 0 gives a pitch of 18,
        // clamped below to the 3 to 75 range.
        float pitch = 6.0f + (f.sneaking ? 25.0f : 0.0f)
                + f.intensity * (12.0f * Math.max(0, f.forward) + 5.0f * f.lift + 2.0f * f.stride);
        // Roll is clamped to ±15 degrees.
        float roll = Math.max(-15.0f, Math.min(15.0f, 8.0f * f.side * f.intensity));

        GL11.glPushMatrix();
        try {
            GL11.glRotatef(Math.max(3.0f, Math.min(75.0f, pitch)), 1, 0, 0); // rotate about the top edge
            GL11.glRotatef(roll, 0, 0, 1);
            GL11.glBegin(GL11.GL_QUADS);
            GL11.glNormal3f(0, 0, 1);
            atlas.vertex(-5, 0, 1.0f, 11, top);
            atlas.vertex(5, 0, 1.0f, 1, top);
            atlas.vertex(5, 16, 1.0f, 1, hem);
            atlas.vertex(-5, 16, 1.0f, 11, hem);
            GL11.glNormal3f(0, 0, -1);
            atlas.vertex(5, 0, 0.0f, 22, top);
            atlas.vertex(-5, 0, 0.0f, 12, top);
            atlas.vertex(-5, 16, 0.0f, 12, hem);
            atlas.vertex(5, 16, 0.0f, 22, hem);
            GL11.glNormal3f(1, 0, 0);
            atlas.vertex(5, 0, 1.0f, 1, top);
            atlas.vertex(5, 0, 0.0f, 0, top);
            atlas.vertex(5, 16, 0.0f, 0, hem);
            atlas.vertex(5, 16, 1.0f, 1, hem);
            GL11.glNormal3f(-1, 0, 0);
            atlas.vertex(-5, 0, 0.0f, 12, top);
            atlas.vertex(-5, 0, 1.0f, 11, top);
            atlas.vertex(-5, 16, 1.0f, 11, hem);
            atlas.vertex(-5, 16, 0.0f, 12, hem);
            GL11.glNormal3f(0, -1, 0);
            atlas.vertex(-5, 0, 0.0f, 11, vBase);
            atlas.vertex(5, 0, 0.0f, 1, vBase);
            atlas.vertex(5, 0, 1.0f, 1, top);
            atlas.vertex(-5, 0, 1.0f, 11, top);
            GL11.glNormal3f(0, 1, 0);
            atlas.vertex(-5, 16, 1.0f, 21, top);
            atlas.vertex(5, 16, 1.0f, 11, top);
            atlas.vertex(5, 16, 0.0f, 11, vBase);
            atlas.vertex(-5, 16, 0.0f, 21, vBase);
            GL11.glEnd();
        } finally {
            GL11.glPopMatrix();
        }
    }
}
