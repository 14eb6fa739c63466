/*
 * Places a shield model in the first-person view while the player is blocking. The id overload
 * checks that a real shield is chosen and then delegates with Shield.draw. The Runnable overload
 * applies one fixed translate, rotate and scale around any model, and the push and pop keep that
 * transform from leaking.
 */
package neutron.core.cosmetics;

import org.lwjgl.opengl.GL11;

/** Places shield models in the first-person view while blocking. */
public final class FirstPersonShield {
    private FirstPersonShield() {}

    /** Draws one shield in Minecraft's handheld coordinate system. */
    public static void draw(String item, Frame frame) {
        // Nothing is drawn unless blocking and a shield id other than "none" is set.
        if (frame == null || !frame.blocking || item == null || "none".equals(item)) return;
        draw(frame, () -> Shield.draw(item, frame));
    }

    /** Draws any shield model in the first-person position. */
    public static void draw(Frame frame, Runnable model) {
        if (frame == null || !frame.blocking) return;
        GL11.glPushMatrix();
        try {
            GL11.glTranslatef(-0.48f, -0.22f, -0.88f);
            GL11.glRotatef(-22f, 0f, 1f, 0f);
            GL11.glRotatef(180f, 1f, 0f, 0f);
            // Scales model units by 0.04, so a 10-unit shield becomes 0.4 units in the hand.
            GL11.glScalef(0.04f, 0.04f, 0.04f);
            model.run();
        } finally {
            GL11.glPopMatrix();
        }
    }
}
