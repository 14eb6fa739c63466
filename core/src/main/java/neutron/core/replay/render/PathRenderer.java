/*
 * Draws a camera path in world space as a line strip through its interpolated samples, with point
 * markers on top, by caching geometry in a PathGeometry and replaying it through immediate-mode
 * OpenGL. Call rebuild whenever the path, interpolation or detail changes, since draw only reads
 * the cached geometry.
 */
package neutron.core.replay.render;

import neutron.core.replay.edit.CameraPath;
import neutron.core.replay.edit.Interpolation;
import neutron.core.ui.render.GlStateGuard;

import org.lwjgl.opengl.GL11;

public final class PathRenderer {
    public static final int DEFAULT_DETAIL = 8;

    private final PathGeometry geometry = new PathGeometry();

    public void rebuild(CameraPath path, Interpolation method, int detail) {
        geometry.rebuild(path, method, detail);
    }

    public void draw(double originX, double originY, double originZ) {
        // With no markers there is nothing to draw, so the GL state is left untouched.
        if (!geometry.hasMarkers()) return;
        int previousProgram = GlStateGuard.beginUntextured();
        try {
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_FOG);
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthFunc(GL11.GL_LEQUAL);
            // Depth is still tested but not written, so the path is hidden behind scenery but
            // never occludes itself or anything drawn after it.
            GL11.glDepthMask(false);
            if (geometry.hasLine()) {
                GL11.glLineWidth(2.0f);
                GL11.glColor4f(0.22f, 0.84f, 0.94f, 1.0f);
                drawVertices(GL11.GL_LINE_STRIP, originX, originY, originZ);
            }
            // Markers are drawn after the line so that, with depth writes off, they paint over it
            // where the two overlap.
            GL11.glPointSize(7.0f);
            GL11.glColor4f(1.0f, 0.74f, 0.24f, 1.0f);
            drawVertices(GL11.GL_POINTS, originX, originY, originZ);
        } finally {
            GlStateGuard.end(previousProgram);
        }
    }

    /**
     * Geometry is emitted relative to the origin, and glEnd sits in finally so a failing emitter
     * never leaves a glBegin open.
     */
    private void drawVertices(int primitive, double originX, double originY, double originZ) {
        GL11.glBegin(primitive);
        try {
            if (primitive == GL11.GL_POINTS) {
                geometry.emitMarkers(originX, originY, originZ, GL11::glVertex3d);
            } else {
                geometry.emitLine(originX, originY, originZ, GL11::glVertex3d);
            }
        } finally {
            GL11.glEnd();
        }
    }
}
