/*
 * Draws a badge icon in the tab list on top of everything else, and tells callers how much row
 * width to reserve for it. width returns ICON_SIZE + GAP = 10 only when both the kind and the
 * style are ones BadgeArt can draw, and 0 otherwise. draw uses the same test to skip.
 */
package neutron.core.module.mods.badges;

import neutron.core.ui.render.GlStateGuard;

import org.lwjgl.opengl.GL11;

/** Draws the player's own badge in the tab-list player row. */
public final class BadgeTabRenderer {
    /** Packed atlas icon size: 8×8 atlas pixels at 1:1 (see {@code BadgeArt}). */
    public static final int ICON_SIZE = 8;
    /** Empty screen pixels between the icon and the username. */
    public static final int GAP = 2;

    private BadgeTabRenderer() {}

    public static int width(final String kind) {
        return "user".equals(kind) || "dev".equals(kind) || "supporter".equals(kind)
                ? ICON_SIZE + GAP : 0;
    }

    /** Horizontal advance for {@code kind} rendered in {@code style}: zero
     *  whenever {@link #draw} would draw nothing, so callers never reserve
     *  room for a badge that is not actually on screen. */
    public static int width(final String kind, final String style) {
        return "Classic".equals(style) || "Monochrome".equals(style)
                ? width(kind) : 0;
    }

    public static void draw(final String kind, final String style, final int x, final int y) {
        if (width(kind, style) == 0) return;
        final int state = GlStateGuard.beginFixedFunction();
        try {
            // Depth test, lighting and fog are off so the flat icon shows in its own colours over
            // whatever is already drawn.
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(false);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_FOG);
            BadgeArt.draw(kind, style, x, y);
        } finally { GlStateGuard.end(state); }
    }
}
