/*
 * Draws world-space overlays in immediate mode. selection shades a box and outlines its twelve
 * edges, and hitboxes outlines each box the consumer reports, adding a look line where a direction
 * is given. Both set up depth-tested, blended line drawing through beginWorld, and both restore
 * state through GlStateGuard.end in a finally block, so the previous program returns even if
 * drawing throws.
 */
package neutron.core.ui.render;

import static org.lwjgl.opengl.GL11.*;

import java.util.function.Consumer;

import neutron.core.game.RenderAccess;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

/** LWJGL edge of the world overlay: fixed-function immediate mode, no cached lists. */
public final class OpenGlWorldOverlay {
	private OpenGlWorldOverlay() {
	}

	public static void selection(RenderAccess.Box b, int rgb, float lineWidth, float fillOpacity) {
		int previousProgram = beginWorld(lineWidth);
		try {
			// At zero opacity the faces are skipped entirely; back-face culling with fill's
			// counter-clockwise winding keeps far faces from blending over near ones.
			if (fillOpacity > 0f) {
				glEnable(GL_CULL_FACE);
				glCullFace(GL_BACK);
				glFrontFace(GL_CCW);
				color(rgb, fillOpacity);
				GL11.glBegin(GL11.GL_QUADS);
				try { fill(b); } finally { GL11.glEnd(); }
				glDisable(GL_CULL_FACE);
			}
			color(rgb, 1f);
			GL11.glBegin(GL11.GL_LINES);
			try { outline(b); } finally { GL11.glEnd(); }
		} finally {
			GlStateGuard.end(previousProgram);
		}
	}

	public static void hitboxes(int rgb, float lineWidth,
								Consumer<RenderAccess.EntityBoxConsumer> entities) {
		int previousProgram = beginWorld(lineWidth);
		try {
			GL11.glBegin(GL11.GL_LINES);
			try {
				// All entities share one GL_LINES pair; the callback only emits colours and
				// vertices, which are allowed between begin and end.
				entities.accept((b, eye, look) -> {
					color(rgb, 1f);
					outline(b);
					if (look != null) {
						color(0x52AFFF, 1f);
						lookLine(eye, look);
					}
				});
			} finally {
				GL11.glEnd();
			}
		} finally {
			GlStateGuard.end(previousProgram);
		}
	}

	private static int beginWorld(float lineWidth) {
		int previousProgram = GlStateGuard.beginUntextured();
		glDisable(GL_LIGHTING);
		glDisable(GL_ALPHA_TEST);
		glDisable(GL_FOG);
		glDisable(GL_CULL_FACE);
		glEnable(GL_DEPTH_TEST);
		// Depth testing hides overlay parts behind world geometry, while depth writes stay off so
		// the overlay never occludes later drawing.
		glDepthMask(false);
		glEnable(GL_BLEND);
		// Alpha uses ONE, ZERO, so destination alpha is simply replaced by source alpha.
		GL14.glBlendFuncSeparate(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ZERO);
		glLineWidth(lineWidth);
		return previousProgram;
	}

	/**
	 * rgb is packed as 0xRRGGBB, and alpha is given separately; for example, 0xFF8000 gives 1.0,
	 * about 0.502, and 0.0.
	 */
	private static void color(int rgb, float alpha) {
		glColor4f(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f,
					(rgb & 0xFF) / 255f, alpha);
	}

	private static void outline(RenderAccess.Box b) {
		double x0 = b.minX, y0 = b.minY, z0 = b.minZ;
		double x1 = b.maxX, y1 = b.maxY, z1 = b.maxZ;
		// Four bottom edges, four top edges, then four verticals: 24 vertices in total.
		line(x0, y0, z0, x1, y0, z0); line(x1, y0, z0, x1, y0, z1);
		line(x1, y0, z1, x0, y0, z1); line(x0, y0, z1, x0, y0, z0);
		line(x0, y1, z0, x1, y1, z0); line(x1, y1, z0, x1, y1, z1);
		line(x1, y1, z1, x0, y1, z1); line(x0, y1, z1, x0, y1, z0);
		line(x0, y0, z0, x0, y1, z0); line(x1, y0, z0, x1, y1, z0);
		line(x1, y0, z1, x1, y1, z1); line(x0, y0, z1, x0, y1, z1);
	}

	private static void fill(RenderAccess.Box b) {
		double x0 = b.minX, y0 = b.minY, z0 = b.minZ;
		double x1 = b.maxX, y1 = b.maxY, z1 = b.maxZ;
		glVertex3d(x0, y0, z0); glVertex3d(x1, y0, z0); glVertex3d(x1, y0, z1); glVertex3d(x0, y0, z1);
		glVertex3d(x0, y1, z0); glVertex3d(x0, y1, z1); glVertex3d(x1, y1, z1); glVertex3d(x1, y1, z0);
		glVertex3d(x0, y0, z0); glVertex3d(x0, y1, z0); glVertex3d(x1, y1, z0); glVertex3d(x1, y0, z0);
		glVertex3d(x0, y0, z1); glVertex3d(x1, y0, z1); glVertex3d(x1, y1, z1); glVertex3d(x0, y1, z1);
		glVertex3d(x0, y0, z0); glVertex3d(x0, y0, z1); glVertex3d(x0, y1, z1); glVertex3d(x0, y1, z0);
		glVertex3d(x1, y0, z0); glVertex3d(x1, y1, z0); glVertex3d(x1, y1, z1); glVertex3d(x1, y0, z1);
	}

	private static void lookLine(RenderAccess.Vec eye, RenderAccess.Vec look) {
		// The line ends two look vectors away from the eye, so its length is twice that vector's
		// length.
		line(eye.x, eye.y, eye.z, eye.x + look.x * 2, eye.y + look.y * 2, eye.z + look.z * 2);
	}

	private static void line(double ax, double ay, double az, double bx, double by, double bz) {
		glVertex3d(ax, ay, az);
		glVertex3d(bx, by, bz);
	}
}
