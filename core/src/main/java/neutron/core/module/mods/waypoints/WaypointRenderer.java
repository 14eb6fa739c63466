/*
 * Draws waypoints during the world pass: light beams and block outlines as depth-tested
 * translucent geometry, then flat labels in window pixels. draw captures the live modelview,
 * projection and viewport once and switches to fixed function through GlStateGuard. It then
 * offsets each waypoint by the render origin and projects a point 2.4 above it for the label. The
 * labels are collected, sorted far to near, and drawn in an orthographic pass. The label font is
 * cached and rebuilt whenever its size changes.
 */
package neutron.core.module.mods.waypoints;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import neutron.core.features.waypoints.Waypoint;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.ui.render.FontRenderer;
import neutron.core.ui.render.GlStateGuard;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;

final class WaypointRenderer {
	private final GameAccess game;

	WaypointRenderer(GameAccess game) {
		this.game = game;
	}

	private final FloatBuffer view = BufferUtils.createFloatBuffer(16);
	private final FloatBuffer perspective = BufferUtils.createFloatBuffer(16);
	private final IntBuffer viewport = BufferUtils.createIntBuffer(16);
	/**
	 * Read at construction, so a GL context must be current when the renderer is created.
	 */
	private final int textureUnits = GL11.glGetInteger(GL13.GL_MAX_TEXTURE_UNITS);
	private FontRenderer font;
	private int fontSize;

	void dispose() {
		if (font != null) {
			font.dispose();
			font = null;
		}
	}

	void draw(List<Waypoint> points, RenderAccess.Vec origin, RenderAccess.Vec player,
			  WaypointsModule options) {
		// The matrices are read before any state is changed, so labels project through the same
		// view as the world.
		GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, view);
		GL11.glGetFloat(GL11.GL_PROJECTION_MATRIX, perspective);
		GL11.glGetInteger(GL11.GL_VIEWPORT, viewport);
		final int width = viewport.get(2);
		final int height = viewport.get(3);
		final List<Label> labels = new ArrayList<>();

		// The value from beginFixedFunction must be handed back to end; the finally block
		// guarantees this even if drawing throws.
		int program = GlStateGuard.beginFixedFunction();
		try {
			prepareWorld();
			for (Waypoint point : points) {
				double x = point.x - origin.x;
				double y = point.y - origin.y;
				double z = point.z - origin.z;
				WaypointProjection.Point screen = WaypointProjection.project(view, perspective,
						x, y + 2.4, z, width, height, options.near.isOn());
				// With near on, a waypoint that fails projection is skipped entirely, beam and
				// outline included. With near off, off-screen waypoints still get beams and
				// outlines.
				if (screen == null && options.near.isOn()) continue;

				if (options.beams.isOn())
					beam(point.color(), x, y, z, Math.max(256.0 - point.y, 64.0));
				if (options.highlight.isOn())
					outline(point.color(), Math.floor(point.x) - origin.x,
							Math.floor(point.y - 0.01) - origin.y, Math.floor(point.z) - origin.z,
							options.lineWidth.getFloat());
				if (screen != null)
					labels.add(new Label(screen, point, point.distanceSquared(player.x, player.y, player.z)));
			}
			if (!labels.isEmpty()) {
				// Farthest first, so nearer labels are drawn on top.
				labels.sort(Comparator.<Label>comparingDouble(label -> label.distanceSquared).reversed());
				drawLabels(labels, width, height, options);
			}
		} finally {
			GlStateGuard.end(program);
		}
	}

	private void prepareWorld() {
		// Untextured, depth-tested, translucent geometry without depth writes.
		for (int unit = textureUnits - 1; unit >= 0; unit--) {
			GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
			GL11.glDisable(GL11.GL_TEXTURE_2D);
		}
		GL11.glDisable(GL11.GL_ALPHA_TEST);
		GL11.glDisable(GL11.GL_CULL_FACE);
		GL11.glDisable(GL11.GL_LIGHTING);
		GL11.glDisable(GL11.GL_FOG);
		GL11.glDisable(GL11.GL_COLOR_MATERIAL);
		GL11.glDisable(GL11.GL_LINE_SMOOTH);
		GL11.glShadeModel(GL11.GL_SMOOTH);
		GL11.glEnable(GL11.GL_DEPTH_TEST);
		GL11.glDepthMask(false);
		GL11.glEnable(GL11.GL_BLEND);
		GL14.glBlendEquation(GL14.GL_FUNC_ADD);
		// Alpha blend factors ZERO and ONE leave destination alpha untouched.
		GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA,
				GL11.GL_ZERO, GL11.GL_ONE);
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
	}

	private static void beam(int color, double x, double y, double z, double height) {
		GL11.glPushMatrix();
		try {
			GL11.glTranslated(x, y, z);
			// Two nested layers: an inner one at radius 0.2 and 30% opacity, and a wider one at
			// radius 0.34 and 10% opacity.
			beamLayer(color, 0.2, 0.3f, height);
			beamLayer(color, 0.34, 0.1f, height);
		} finally {
			GL11.glPopMatrix();
		}
	}

	private static void beamLayer(int color, double radius, float opacity, double height) {
		// Five edges, the last repeating the first, close the four sides of a square tube; it has
		// no caps.
		GL11.glBegin(GL11.GL_QUAD_STRIP);
		beamEdge(color, -radius, -radius, opacity, height);
		beamEdge(color, -radius,  radius, opacity, height);
		beamEdge(color,  radius,  radius, opacity, height);
		beamEdge(color,  radius, -radius, opacity, height);
		beamEdge(color, -radius, -radius, opacity, height);
		GL11.glEnd();
	}

	private static void beamEdge(int color, double x, double z, float opacity, double height) {
		color(color, opacity);
		GL11.glVertex3d(x, 0, z);
		// The top vertex is at a quarter of the base opacity, and smooth shading fades the beam
		// upward.
		color(color, opacity * 0.25f);
		GL11.glVertex3d(x, height, z);
	}

	private static void outline(int color, double x, double y, double z, float width) {
		// The box is grown by 0.003 so its lines sit just outside the block faces instead of
		// coinciding with them under the depth test.
		final double offset = 0.003;
		double minX = x - offset, minY = y - offset, minZ = z - offset;
		double maxX = x + (1 + offset), maxY = y + (1 + offset), maxZ = z + (1 + offset);
		color(color, 1);
		GL11.glLineWidth(width);
		// Bottom loop, top loop, then the four vertical edges.
		outlineFace(minX, maxX, minY, minZ, maxZ);
		outlineFace(minX, maxX, maxY, minZ, maxZ);
		GL11.glBegin(GL11.GL_LINES);
		GL11.glVertex3d(minX, minY, minZ); GL11.glVertex3d(minX, maxY, minZ);
		GL11.glVertex3d(maxX, minY, minZ); GL11.glVertex3d(maxX, maxY, minZ);
		GL11.glVertex3d(minX, minY, maxZ); GL11.glVertex3d(minX, maxY, maxZ);
		GL11.glVertex3d(maxX, minY, maxZ); GL11.glVertex3d(maxX, maxY, maxZ);
		GL11.glEnd();
	}

	private static void outlineFace(double minX, double maxX, double y, double minZ, double maxZ) {
		GL11.glBegin(GL11.GL_LINE_LOOP);
		GL11.glVertex3d(minX, y, minZ);
		GL11.glVertex3d(maxX, y, minZ);
		GL11.glVertex3d(maxX, y, maxZ);
		GL11.glVertex3d(minX, y, maxZ);
		GL11.glEnd();
	}

	private void drawLabels(List<Label> labels, int width, int height, WaypointsModule options) {
		// Font size is 14 per unit of scale, at least 2: scale 1.5 gives 21.
		int size = Math.max(2, Math.round(14f * options.scale.getFloat()));
		if (font == null || fontSize != size) {
			dispose();
			font = new FontRenderer("Figtree-Medium", size, size + 4).follow(game, "medium");
			fontSize = size;
		}

		// Labels are drawn over the world regardless of depth.
		GL11.glDisable(GL11.GL_DEPTH_TEST);
		GL11.glDisable(GL11.GL_TEXTURE_GEN_S);
		GL11.glDisable(GL11.GL_TEXTURE_GEN_T);
		GL11.glDisable(GL11.GL_TEXTURE_GEN_R);
		GL11.glDisable(GL11.GL_TEXTURE_GEN_Q);
		GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
		GL11.glMatrixMode(GL11.GL_TEXTURE);
		GL11.glPushMatrix();
		GL11.glLoadIdentity();
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glPushMatrix();
		GL11.glLoadIdentity();
		// A top-left origin in window pixels, matching the coordinates WaypointProjection returns.
		GL11.glOrtho(0, width, height, 0, -1, 1);
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glPushMatrix();
		GL11.glLoadIdentity();
		try {
			for (Label label : labels) drawLabel(label, options);
		} finally {
			// Pops happen in reverse push order and leave modelview as the current matrix mode.
			GL11.glPopMatrix();
			GL11.glMatrixMode(GL11.GL_PROJECTION);
			GL11.glPopMatrix();
			GL11.glMatrixMode(GL11.GL_TEXTURE);
			GL11.glPopMatrix();
			GL11.glMatrixMode(GL11.GL_MODELVIEW);
		}
	}

	private void drawLabel(Label label, WaypointsModule options) {
		String text = label.point.name();
		if (options.distance.isOn())
			text += "  " + Math.round(Math.sqrt(label.distanceSquared)) + " m";

		int textWidth = (int) Math.ceil(font.width(text));
		// The text is centred on the projected point, using integer halving of the width and of
		// the draw height.
		int left = label.screen.x - textWidth / 2;
		int top = label.screen.y - font.drawHeight / 2;
		// The option's value is unboxed as a Double and truncated to whole pixels.
		int padding = ((Double) options.padding.get()).intValue();
		int boxLeft = left - padding;
		int boxRight = left + textWidth + padding;
		int boxTop = top - padding;
		int boxBottom = top + font.drawHeight + padding;

		if (options.background.isOn()) {
			color(0x12161c, 0.78f);
			GL11.glRecti(boxLeft, boxTop, boxRight, boxBottom);
		}
		if (options.border.isOn()) {
			color(label.point.color(), 0.85f);
			// A 1-pixel frame just outside the box, drawn as top, bottom, left and right strips.
			GL11.glRecti(boxLeft - 1, boxTop - 1, boxRight + 1, boxTop);
			GL11.glRecti(boxLeft - 1, boxBottom, boxRight + 1, boxBottom + 1);
			GL11.glRecti(boxLeft - 1, boxTop, boxLeft, boxBottom);
			GL11.glRecti(boxRight, boxTop, boxRight + 1, boxBottom);
		}
		if (options.icons.isOn()) {
			int radius = Math.max(1, Math.round(5f * options.iconScale.getFloat()));
			// The diamond is centred radius + 3 pixels above the top of the box.
			int centreX = label.screen.x, centreY = boxTop - radius - 3;
			color(label.point.color(), 1);
			// Diamond marker above the label box.
			GL11.glBegin(GL11.GL_QUADS);
			GL11.glVertex2i(centreX, centreY - radius);
			GL11.glVertex2i(centreX + radius, centreY);
			GL11.glVertex2i(centreX, centreY + radius);
			GL11.glVertex2i(centreX - radius, centreY);
			GL11.glEnd();
		}
		// A manual shadow offset by 1 pixel is drawn only when the font does not use game text;
		// otherwise the shadow flag goes to draw.
		if (options.shadow.isOn() && !font.usesGameText()) {
			font.draw(text, left + 1, top + 1, 0xd0000000, 0);
		}
		font.draw(text, left, top, 0xffffffff, 0, options.shadow.isOn());
	}

	/**
	 * Takes 0xRRGGBB; any top byte is ignored and alpha is given separately.
	 */
	private static void color(int rgb, float alpha) {
		GL11.glColor4f(((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f,
				(rgb & 255) / 255f, alpha);
	}

	/**
	 * Pairs a projected position with its waypoint and its squared distance from the player. That
	 * distance drives both the sort order and the shown distance.
	 */
	private static final class Label {
		final WaypointProjection.Point screen;
		final Waypoint point;
		final double distanceSquared;
		Label(WaypointProjection.Point screen, Waypoint point, double distanceSquared) {
			this.screen = screen;
			this.point = point;
			this.distanceSquared = distanceSquared;
		}
	}
}
