/*
 * Draws a label for each marker in pixel space on top of the world. draw reads the camera matrices
 * and viewport, then prepare sets blend and depth state and pushes texture, projection and
 * modelview matrices, which draw pops in reverse inside finally so they are restored even if a
 * label throws. For each marker, MarkerProjection gives a pixel position and depth, and drawLabel
 * draws an optional background box, a diamond and one or two text lines above it. The font is kept
 * across frames and rebuilt only when the scaled size changes.
 */
package neutron.core.module.mods.markers;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.List;

import neutron.core.features.markers.MarkerStore;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.ui.render.FontRenderer;
import neutron.core.ui.render.GlStateGuard;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;

/** Draws waypoint labels and their diamond icons through fixed-function GL. */
final class MarkerRenderer {
    private final GameAccess game;
    /**
     * Fade-in lasts 180 ms.
     */
    private static final long FADE_IN_NANOS = 180_000_000L;

    MarkerRenderer(GameAccess game) { this.game = game; }

    private final FloatBuffer view = BufferUtils.createFloatBuffer(16);
    private final FloatBuffer projection = BufferUtils.createFloatBuffer(16);
    private final IntBuffer viewport = BufferUtils.createIntBuffer(16);
    /** Number of texture units, all of which are disabled before drawing. */
    private final int textureUnits = GL11.glGetInteger(GL13.GL_MAX_TEXTURE_UNITS);

    private FontRenderer font;
    private int fontSize;

    void draw(List<MarkerStore.Marker> markers, RenderAccess.Vec origin, RenderAccess.Vec player,
            long now, MarkersModule o) {
        // Read before prepare replaces the projection, so they still describe the world camera.
        GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, view);
        GL11.glGetFloat(GL11.GL_PROJECTION_MATRIX, projection);
        GL11.glGetInteger(GL11.GL_VIEWPORT, viewport);

        int width = viewport.get(2), height = viewport.get(3);
        // Returns before any state is changed, so there is nothing to restore.
        if (width <= 0 || height <= 0) return;

        int program = GlStateGuard.beginFixedFunction();
        try {
            prepare(width, height);
            try {
                for (MarkerStore.Marker marker : markers) {
                    drawLabel(marker, origin, player, now, o, width, height);
                }
            } finally {
                // Pops modelview, projection and texture in the reverse of prepare's pushes,
                // ending in texture matrix mode.
                GL11.glPopMatrix();
                GL11.glMatrixMode(GL11.GL_PROJECTION);
                GL11.glPopMatrix();
                GL11.glMatrixMode(GL11.GL_TEXTURE);
                GL11.glPopMatrix();
            }
        } finally {
            GlStateGuard.end(program);
        }
    }

    private void prepare(int width, int height) {
        // Counting down leaves unit 0 active once every unit's 2D texturing is off.
        for (int unit = textureUnits - 1; unit >= 0; unit--) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            GL11.glDisable(GL11.GL_TEXTURE_2D);
        }
        GL11.glDisable(GL11.GL_TEXTURE_GEN_S);
        GL11.glDisable(GL11.GL_TEXTURE_GEN_T);
        GL11.glDisable(GL11.GL_TEXTURE_GEN_R);
        GL11.glDisable(GL11.GL_TEXTURE_GEN_Q);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);

        GL11.glDisable(GL11.GL_LIGHTING);
        GL11.glDisable(GL11.GL_FOG);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glDisable(GL11.GL_ALPHA_TEST);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthFunc(GL11.GL_LEQUAL);
        // Labels are still hidden by scene geometry in front of them but write no depth, so they
        // never hide each other.
        GL11.glDepthMask(false);
        GL11.glEnable(GL11.GL_BLEND);
        GL14.glBlendEquation(GL14.GL_FUNC_ADD);
        // Colour is blended by source alpha while destination alpha is kept as it was.
        GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA,
                GL11.GL_ZERO, GL11.GL_ONE);

        GL11.glMatrixMode(GL11.GL_TEXTURE);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();
        // Top-left pixel origin; near -1 and far 1 map eye z straight to window depth with its
        // sign flipped.
        GL11.glOrtho(0, width, height, 0, -1, 1);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glPushMatrix();
    }

    private void drawLabel(MarkerStore.Marker marker, RenderAccess.Vec origin, RenderAccess.Vec player,
            long now, MarkersModule o, int width, int height) {
        float scale = o.scale.getFloat();
        // Scale 1.5 gives a 21-pixel font, and any change of size replaces the cached font.
        int size = Math.round(14 * scale);
        if (font == null || fontSize != size) {
            dispose();
            font = new FontRenderer("Figtree-Medium", size, size + 4).follow(game, "medium");
            fontSize = size;
        }

        float opacity = o.animate.isOn()
                ? Math.min(1f, (now - marker.created) / (float) FADE_IN_NANOS) : 1f;
        String distance = marker.distance(player.x, player.y, player.z) + " m";
        boolean compact = o.compact.isOn();
        // Compact mode appends the distance to the label instead of drawing it
        // on a second, white line.
        String firstLine = compact ? marker.label + "  " + distance : marker.label;
        int boxWidth = (int) Math.ceil(compact ? font.width(firstLine)
                : Math.max(font.width(firstLine), font.width(distance)));
        // At scale 1 the diamond's radius is 4, and it never drops below 2.
        final int radius = Math.max(2, Math.round(4 * scale));
        int textHeight = font.drawHeight * (compact ? 1 : 2);
        // The extents passed are pixels: half the box plus padding sideways, diamond plus text
        // plus gap above, and the radius below.
        MarkerProjection.Point point = MarkerProjection.project(view, projection, marker.hit,
                origin.x, origin.y, origin.z, width, height,
                Math.max(radius, (boxWidth + 1) / 2 + 5),
                radius + textHeight + 7, radius);
        if (point == null) return;

        GL11.glLoadIdentity();
        // The ortho projection negates z, so translating by minus depth puts the label at the
        // projected depth for the depth test.
        GL11.glTranslated(0, 0, -point.depth);

        // The text block ends 5 pixels above the diamond's top vertex.
        int bottom = point.y - radius - 5;
        int top = bottom - textHeight;
        int left = point.x - boxWidth / 2;
        int rgb = o.color(marker.label);
        if (o.background.isOn()) {
            // The background's alpha of 0x40 is scaled by the fade opacity.
            color(argb(o.backgroundColor.get(), 0x40, opacity));
            GL11.glRecti(left - 4, top - 2, left + boxWidth + 4, bottom + 2);
        }

        color(argb(rgb, 0xFF, opacity));
        // Vertices run top, right, bottom, left around the projected point.
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex2i(point.x, point.y - radius);
        GL11.glVertex2i(point.x + radius, point.y);
        GL11.glVertex2i(point.x, point.y + radius);
        GL11.glVertex2i(point.x - radius, point.y);
        GL11.glEnd();

        drawText(firstLine, point.x, top, rgb, o.shadow.isOn(), opacity);
        if (!compact) {
            drawText(distance, point.x, top + font.drawHeight, 0xFFFFFF, o.shadow.isOn(), opacity);
        }
    }

    private void drawText(String text, int center, int y, int rgb, boolean shadow, float opacity) {
        int x = center - Math.round(font.width(text) / 2f);
        if (shadow && !font.usesGameText()) {
            // A manual dark shadow one pixel down and right is drawn only when the font does not
            // use game text, which takes the shadow flag itself.
            font.draw(text, x + 1, y + 1, argb(0, 0xD0, opacity), 0);
        }
        font.draw(text, x, y, argb(rgb, 0xFF, opacity), 0, shadow);
    }

    private static int argb(int rgb, int alpha, float opacity) {
        // rgb 0xFF8800 at alpha 0xFF and opacity 0.5 gives 0x80FF8800.
        return Math.round(alpha * opacity) << 24 | (rgb & 0xFFFFFF);
    }

    private static void color(int argb) {
        // The unsigned shift keeps alpha at or above 0x80 from sign-extending into a negative
        // value.
        GL11.glColor4f(((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f,
                (argb & 0xFF) / 255f, (argb >>> 24) / 255f);
    }

    /**
     * Also called before the font is rebuilt at a new size, so only one font is held at a time.
     */
    void dispose() {
        if (font != null) {
            font.dispose();
            font = null;
        }
    }
}
