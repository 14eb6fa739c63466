/*
 * Draws a badge depth-tested against the world, so nearer geometry hides it, without writing depth
 * itself.
 */
package neutron.core.module.mods.badges;

import neutron.core.ui.render.GlStateGuard;

import org.lwjgl.opengl.GL11;

/** Draws badges as part of the player model rather than as a HUD overlay. */
public final class BadgeHeadRenderer {
    private BadgeHeadRenderer() {}

    public static void draw(final String kind, final String style,
                            final float x, final float y) {
        if (kind == null || kind.isEmpty()) return;
        final int state = GlStateGuard.beginFixedFunction();
        try {
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthFunc(GL11.GL_LEQUAL);
            // LEQUAL lets the badge pass at equal depth, and the mask stays off so the quad cannot
            // occlude anything drawn after it.
            GL11.glDepthMask(false);
            BadgeArt.draw(kind, style, x, y);
        } finally { GlStateGuard.end(state); }
    }
}
