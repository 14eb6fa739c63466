/*
 * Draws camera-facing team markers, each a dark triangle with a coloured inner triangle and an
 * optional text label, at points projected from world space. Call captureCamera while the world's
 * view and projection matrices are current. Its copies are what project uses afterwards. draw then
 * switches to a pixel-space orthographic projection, keeps the world depth test so world geometry
 * can hide markers, and restores every matrix stack and the GL state it changed. Construction and
 * drawing need a current GL context.
 */
package neutron.core.module.mods.teamview;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Comparator;
import java.util.List;

import neutron.core.game.GameAccess;
import neutron.core.ui.render.FontRenderer;
import neutron.core.ui.render.GlStateGuard;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;

// Draws camera-facing markers in window coordinates after Minecraft has applied its 3D view and projection matrices.
final class TeamViewRenderer {
    TeamViewRenderer(GameAccess game) {
        this.game = game;
    }

    private final FloatBuffer view = BufferUtils.createFloatBuffer(16);
    private final FloatBuffer projection = BufferUtils.createFloatBuffer(16);
    private final IntBuffer viewport = BufferUtils.createIntBuffer(16);
    /**
     * Read once at construction, which therefore requires a current GL context. prepare uses this
     * count to switch off texturing on every unit.
     */
    private final int textureUnits = GL11.glGetInteger(GL13.GL_MAX_TEXTURE_UNITS);
    private final GameAccess game;
    private FontRenderer font;

    /**
     * Copies the current matrices and viewport into the fields. Until this runs again, project
     * works against this snapshot. It returns the camera position, or null when the view matrix
     * can't be inverted.
     */
    double[] captureCamera() {
        GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, view);
        GL11.glGetFloat(GL11.GL_PROJECTION_MATRIX, projection);
        GL11.glGetInteger(GL11.GL_VIEWPORT, viewport);
        return TeamViewProjection.cameraOffset(view);
    }

    /**
     * Viewport indices 2 and 3 hold the width and height. The result is null when the point is
     * behind the camera or off screen.
     */
    TeamViewProjection.Point project(double x, double y, double z) {
        return TeamViewProjection.project(
                view,
                projection,
                x,
                y,
                z,
                viewport.get(2),
                viewport.get(3)
        );
    }

    void draw(List<Marker> markers) {
        if (markers.isEmpty()) {
            return;
        }

        // Sorts the caller's list in place from far to near, so nearer markers are drawn last and
        // cover farther ones. Depth writes are off, so this order alone decides how markers
        // overlap.
        markers.sort(Comparator.comparingDouble((Marker marker) -> marker.point.depth).reversed());
        int program = GlStateGuard.beginFixedFunction();

        try {
            prepare();
            GL11.glMatrixMode(GL11.GL_TEXTURE);
            GL11.glPushMatrix();
            GL11.glLoadIdentity();
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            GL11.glPushMatrix();
            GL11.glLoadIdentity();
            // Top-left origin in pixels, matching Point's y-down coordinates. With near -1 and far
            // 1, glOrtho negates z. Translating by -depth therefore lands each marker at its
            // projected depth, and the depth test against the world's depth buffer hides markers
            // behind terrain.
            GL11.glOrtho(0, viewport.get(2), viewport.get(3), 0, -1, 1);
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glPushMatrix();

            try {
                for (Marker marker : markers) {
                    GL11.glLoadIdentity();
                    GL11.glTranslated(marker.point.x, marker.point.y, -marker.point.depth);
                    drawMarker(marker);
                }
            } finally {
                // Pops in the reverse order of the pushes, inside finally so an exception while
                // drawing can't leave the stacks unbalanced.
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

    private void prepare() {
        // Walks down to unit 0, so unit 0 is the active unit when the loop ends.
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
        GL11.glDisable(GL11.GL_COLOR_MATERIAL);
        GL11.glDisable(GL11.GL_ALPHA_TEST);
        GL11.glDisable(GL11.GL_FOG);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthFunc(GL11.GL_LEQUAL);
        // Markers test against depth but never write it, so they don't hide each other or anything
        // drawn after them.
        GL11.glDepthMask(false);
        GL11.glEnable(GL11.GL_BLEND);
        GL14.glBlendEquation(GL14.GL_FUNC_ADD);
        // Colour is alpha-blended while the framebuffer's destination alpha is kept unchanged
        // (source factor zero, destination factor one).
        GL14.glBlendFuncSeparate(
                GL11.GL_SRC_ALPHA,
                GL11.GL_ONE_MINUS_SRC_ALPHA,
                GL11.GL_ZERO,
                GL11.GL_ONE
        );
    }

    private void drawMarker(Marker marker) {
        // The dark triangle spans x -7..7 with its tip at y 1. The coloured one is inset (x -5..5,
        // tip at y -1), which leaves a dark border. The tip points down at the projected point,
        // which is the origin here.
        triangle(-7, 7, -10, 1, 0xE0111720);
        triangle(-5, 5, -9, -1, marker.color);

        if (!marker.label.isEmpty()) {
            if (font == null) {
                // Created on the first labelled marker and kept until dispose.
                font = new FontRenderer("Figtree-Medium", 12, 16).follow(game, "medium");
            }

            // Centres the label horizontally and places it above the triangles, whose top edge is
            // at y -10.
            int left = -Math.round(font.width(marker.label) / 2.0F);
            int top = -12 - font.drawHeight;

            // Engine text draws its own shadow; the custom atlas needs the same readability edge.
            if (!font.usesGameText()) {
                // One-pixel dark copy, drawn first so the white text sits on top of it.
                font.draw(marker.label, left + 1, top + 1, 0xEE111720, 0);
            }

            font.draw(marker.label, left, top, 0xFFFFFFFF, 0);
        }
    }

    private static void triangle(int left, int right, int top, int tip, int color) {
        // Colour is packed ARGB. The unsigned shift keeps alpha in 0..255 for values with the high
        // bit set, for example 0xE0 gives 224/255 ≈ 0.88.
        GL11.glColor4f(
                ((color >> 16) & 0xFF) / 255.0F,
                ((color >> 8) & 0xFF) / 255.0F,
                (color & 0xFF) / 255.0F,
                (color >>> 24) / 255.0F
        );
        GL11.glBegin(GL11.GL_TRIANGLES);
        GL11.glVertex2i(left, top);
        GL11.glVertex2i(right, top);
        GL11.glVertex2i(0, tip);
        GL11.glEnd();
    }

    /**
     * Resetting the field lets a later draw create the font again.
     */
    void dispose() {
        if (font != null) {
            font.dispose();
            font = null;
        }
    }

    /**
     * One marker to draw: its projected point, its ARGB fill colour and its label, where an empty
     * label draws no text.
     */
    static final class Marker {
        final TeamViewProjection.Point point;
        final int color;
        final String label;

        Marker(TeamViewProjection.Point point, int color, String label) {
            this.point = point;
            this.color = color;
            this.label = label;
        }
    }
}
