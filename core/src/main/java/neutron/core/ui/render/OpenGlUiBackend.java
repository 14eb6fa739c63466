/*
 * Draws the 2D interface with legacy OpenGL. begin saves client attributes and the texture,
 * projection and modelview matrices, then sets up a top-left-origin orthographic view with
 * blending; end restores them in reverse order. Between the two, rect, ellipse and glyphs emit
 * immediate-mode geometry coloured through the fixed function, while fill and shadow bind a shader
 * program linked in init and draw one padded quad each. Scissor boxes are kept on a stack in
 * window space, each clipped to its parent, and end empties that stack. init needs a current
 * context before the first frame, and dispose frees the programs.
 */
package neutron.core.ui.render;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL20.*;

import java.nio.FloatBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

import neutron.core.render.GlyphBatch;
import neutron.core.render.UiFill;
import neutron.core.render.UiShaders;
import neutron.core.ui.theme.Theme;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;

class OpenGlUiBackend {
	private int screenH;
	private int previousProgram;
	private final FloatBuffer modelview = BufferUtils.createFloatBuffer(16);

	private int textureUnits;
	private int progFill, progShadow;
	/**
	 * Uniform locations in progFill, looked up once in init; glUniform writes to the program in
	 * use, so they are set only after glUseProgram(progFill).
	 */
	private int uRect, uRadius, uColorA, uMode, uRing, uRingW;
	private int sRect, sBlur, sAlpha;
	/**
	 * Each entry is {x, y, width, height} in window pixels with a bottom-left origin, already
	 * intersected with the entry below it.
	 */
	private final Deque<int[]> scissorStack = new ArrayDeque<int[]>();

	void init() {
		textureUnits = glGetInteger(GL13.GL_MAX_TEXTURE_UNITS);
		String vs = UiShaders.source("legacy.vert");
		String fillFs = UiShaders.analyticFill("fill.frag");
		String shadowFs = UiShaders.analyticShadow();
		progFill = OpenGlPrograms.link(vs, fillFs);
		progShadow = OpenGlPrograms.link(vs, shadowFs);

		uRect = loc(progFill, "uRect");
		uRadius = loc(progFill, "uRadius");
		uColorA = loc(progFill, "uColorA");
		uMode = loc(progFill, "uMode");
		uRing = loc(progFill, "uRing");
		uRingW = loc(progFill, "uRingW");

		sRect = loc(progShadow, "uRect");
		sBlur = loc(progShadow, "uBlur");
		sAlpha = loc(progShadow, "uAlpha");
	}

	void dispose() {
		if (progFill != 0) glDeleteProgram(progFill);
		if (progShadow != 0) glDeleteProgram(progShadow);
		// Zeroing the names makes a second dispose, or a dispose after a failed init, skip the
		// deletes.
		progFill = 0;
		progShadow = 0;
	}

	public void begin(int w, int h) {
		screenH = h;
		previousProgram = GlStateGuard.beginFixedFunction();
		GL11.glPushClientAttrib(GL11.GL_ALL_CLIENT_ATTRIB_BITS);

		// Counting down leaves unit 0 active after the loop, so the texture matrix pushed below is
		// unit 0's; end selects unit 0 again before popping it.
		for (int i = textureUnits - 1; i >= 0; i--) {
			GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
			glDisable(GL_TEXTURE_2D);
		}
		glDisable(GL_TEXTURE_GEN_S);
		glDisable(GL_TEXTURE_GEN_T);
		glDisable(GL_TEXTURE_GEN_R);
		glDisable(GL_TEXTURE_GEN_Q);
		glTexEnvi(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, GL_MODULATE);

		glMatrixMode(GL_TEXTURE);
		GL11.glPushMatrix();
		GL11.glLoadIdentity();
		glViewport(0, 0, w, h);
		glMatrixMode(GL_PROJECTION);
		GL11.glPushMatrix();
		GL11.glLoadIdentity();
		// Top h and bottom 0 flip the y axis, so (0, 0) is the top-left pixel and y grows
		// downward.
		glOrtho(0, w, h, 0, -1, 1);
		glMatrixMode(GL_MODELVIEW);
		GL11.glPushMatrix();
		GL11.glLoadIdentity();

		glDisable(GL_DEPTH_TEST);
		glDepthMask(false);
		glDisable(GL_LIGHTING);
		glDisable(GL_ALPHA_TEST);
		glDisable(GL_CULL_FACE);
		glDisable(GL_COLOR_MATERIAL);
		glDisable(GL_FOG);
		glDisable(GL_STENCIL_TEST);
		glDisable(GL_SCISSOR_TEST);
		glDisable(GL_COLOR_LOGIC_OP);
		glDisable(GL_LINE_SMOOTH);
		glDisable(GL_POLYGON_SMOOTH);
		GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
		glColorMask(true, true, true, true);
		GL14.glBlendEquation(GL14.GL_FUNC_ADD);

		glEnable(GL_BLEND);
		// Colour blends by source alpha, while destination alpha becomes srcA + dstA·(1−srcA), so
		// stacked translucent layers build up coverage instead of overwriting it.
		GL14.glBlendFuncSeparate(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
		glShadeModel(GL_SMOOTH);
		glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
	}

	public void end() {
		while (!scissorStack.isEmpty()) popScissor();

		GL13.glActiveTexture(GL13.GL_TEXTURE0);

		glMatrixMode(GL_TEXTURE);
		GL11.glPopMatrix();
		glMatrixMode(GL_PROJECTION);
		GL11.glPopMatrix();
		glMatrixMode(GL_MODELVIEW);
		GL11.glPopMatrix();
		GL11.glPopClientAttrib();
		GlStateGuard.end(previousProgram);
	}

	void pushTransform() { GL11.glPushMatrix(); }
	void popTransform() { GL11.glPopMatrix(); }
	void translate(float x, float y) { GL11.glTranslatef(x, y, 0); }
	void rotate(float degrees) { GL11.glRotatef(degrees, 0, 0, 1); }

	public void pushScissor(float x, float y, float w, float h) {
		// Only the x scale (element 0), y scale (element 5) and translation (12, 13) are read from
		// the column-major matrix. Example with an identity matrix, screenH 600 and box (10, 20,
		// 100, 50): left 10, top 20, right 110, bottom 70, so rx 10, ry 600−70 = 530, rw 100, rh
		// 50.
		GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, modelview);
		float sxL = Math.round(x) * modelview.get(0) + modelview.get(12);
		float syT = Math.round(y) * modelview.get(5) + modelview.get(13);
		float sxR = Math.round(x + w) * modelview.get(0) + modelview.get(12);
		float syB = Math.round(y + h) * modelview.get(5) + modelview.get(13);
		int rx = Math.round(sxL), ry = screenH - Math.round(syB);
		int rw = Math.max(0, Math.round(sxR) - rx), rh = Math.max(0, Math.round(syB) - Math.round(syT));

		int[] top = scissorStack.peek();
		// Clamping to the parent box means a child can never widen the clip; a box that does not
		// overlap its parent collapses to zero width or height and clips everything.
		if (top != null) {
			int x0 = Math.max(rx, top[0]), y0 = Math.max(ry, top[1]);
			int x1 = Math.min(rx + rw, top[0] + top[2]), y1 = Math.min(ry + rh, top[1] + top[3]);
			rx = x0; ry = y0; rw = Math.max(0, x1 - x0); rh = Math.max(0, y1 - y0);
		}
		scissorStack.push(new int[] {rx, ry, rw, rh});
		glEnable(GL_SCISSOR_TEST);
		glScissor(rx, ry, rw, rh);
	}

	public void popScissor() {
		if (scissorStack.isEmpty()) return;
		scissorStack.pop();
		int[] top = scissorStack.peek();
		// An empty stack after the pop means no clip is left, so the test is switched off rather
		// than a box restored.
		if (top == null) glDisable(GL_SCISSOR_TEST);
		else glScissor(top[0], top[1], top[2], top[3]);
	}

	public void rect(float x, float y, float w, float h, int argb) {
		glDisable(GL_TEXTURE_2D);
		color(argb, 1f);
		quad(Math.round(x), Math.round(y), Math.round(x + w), Math.round(y + h));
		// Resetting to opaque white keeps later draws that rely on the current colour from being
		// tinted.
		color(0xFFFFFFFF, 1f);
	}

	void ellipse(float cx, float cy, float a, float b, int angle, float stroke, int argb) {
		glDisable(GL_TEXTURE_2D);
		float half = stroke / 2f;
		double angleRadians = Math.toRadians(angle);
		double cosine = Math.cos(angleRadians), sine = Math.sin(angleRadians);
		// Four edge offsets across the stroke give three strips: the outer two fade from zero
		// coverage over one pixel, and the middle one is solid. Stroke 2 gives {−1.5, −0.5, 0.5,
		// 1.5}; stroke 0.8 gives {−0.9, 0, 0, 0.9}, so the middle strip is empty and a coverage of
		// min(0.8, 1) = 0.8 fades the thin line.
		float[] offsets = { -half - 0.5f, -Math.max(0f, half - 0.5f), Math.max(0f, half - 0.5f), half + 0.5f };
		int segments = 32;
		for (int ring = 0; ring < offsets.length - 1; ring++) {
			GL11.glBegin(GL11.GL_TRIANGLE_STRIP);
			for (int i = 0; i <= segments; i++) {
				double parameter = 2 * Math.PI * i / segments;
				double unitX = Math.cos(parameter), unitY = Math.sin(parameter);
				// (unitX/a, unitY/b) is the gradient of the ellipse equation at this point;
				// dividing by its length gives the unit normal that the offsets move along.
				double length = Math.hypot(unitX / a, unitY / b);
				for (int edge = ring; edge <= ring + 1; edge++) {
					// Offset along the ellipse normal; the outer edges fade out for antialiasing.
					double localX = a * unitX + offsets[edge] * (unitX / a) / length;
					double localY = b * unitY + offsets[edge] * (unitY / b) / length;
					float coverage = edge == 0 || edge == offsets.length - 1 ? 0f : Math.min(stroke, 1f);
					color(argb, coverage);
					GL11.glVertex2d(cx + localX * cosine - localY * sine, cy + localX * sine + localY * cosine);
				}
			}
			GL11.glEnd();
		}
		color(0xFFFFFFFF, 1f);
	}

	private static void color(int argb, float coverage) {
		glColor4f(Theme.r(argb), Theme.g(argb), Theme.b(argb), Theme.a(argb) * coverage);
	}

	private static void quad(float x0, float y0, float x1, float y1) {
		GL11.glBegin(GL11.GL_QUADS);
		GL11.glVertex2f(x0, y0);
		GL11.glVertex2f(x1, y0);
		GL11.glVertex2f(x1, y1);
		GL11.glVertex2f(x0, y1);
		GL11.glEnd();
	}

	static void glyphs(int atlas, int size, GlyphBatch batch) {
		glyphs(atlas, size, size, batch);
	}

	static void glyphs(int atlas, int textureWidth, int textureHeight, GlyphBatch batch) {
		glEnable(GL_TEXTURE_2D);
		// The nested finally blocks close glBegin and disable texturing even if iterating the
		// batch throws, so GL is never left inside a begin/end pair.
		try {
			glBindTexture(GL_TEXTURE_2D, atlas);
			GL11.glBegin(GL11.GL_QUADS);
			try {
				for (GlyphBatch.Quad quad : batch) {
					float x0 = quad.x;
					float y0 = quad.y;
					// Atlas pixel positions divided by the atlas size give 0–1 coordinates; the
					// sampled region spans the ink size, while the screen quad spans width and
					// height.
					float u0 = quad.u / (float) textureWidth;
					float v0 = quad.v / (float) textureHeight;
					float u1 = (quad.u + quad.inkWidth) / (float) textureWidth;
					float v1 = (quad.v + quad.inkHeight) / (float) textureHeight;
					color(quad.argb, 1f);
					GL11.glTexCoord2f(u0, v0);
					GL11.glVertex2f(x0, y0);
					GL11.glTexCoord2f(u1, v0);
					GL11.glVertex2f(x0 + quad.width, y0);
					GL11.glTexCoord2f(u1, v1);
					GL11.glVertex2f(x0 + quad.width, y0 + quad.height);
					GL11.glTexCoord2f(u0, v1);
					GL11.glVertex2f(x0, y0 + quad.height);
				}
			} finally {
				GL11.glEnd();
			}
		} finally {
			glDisable(GL_TEXTURE_2D);
			glColor4f(1f, 1f, 1f, 1f);
		}
	}

	public void shadow(float x, float y, float w, float h, float blur, float alpha) {
		// The quad grows by twice the blur on every side so the shader has room for the falloff;
		// blur 4 around a 100×40 box draws a 116×56 quad.
		float spread = blur * 2f;
		glUseProgram(progShadow);
		glDisable(GL_TEXTURE_2D);
		glUniform4f(sRect, x, y, w, h);
		glUniform1f(sBlur, blur);
		glUniform1f(sAlpha, alpha);
		quad(x - spread, y - spread, x + w + spread, y + h + spread);
		glUseProgram(0);
	}

	void fill(UiFill f) {
		float x = f.left, y = f.top, w = f.width, h = f.height;
		int argb = f.argb;
		glUseProgram(progFill);
		glDisable(GL_TEXTURE_2D);
		glUniform4f(uRect, x, y, w, h);
		glUniform1f(uRadius, f.radius);
		glUniform4f(uColorA, Theme.r(argb), Theme.g(argb), Theme.b(argb), Theme.a(argb));
		glUniform1i(uMode, f.hue ? 1 : 0);
		glUniform1i(uRing, f.ring ? 1 : 0);
		glUniform1f(uRingW, f.ringWidth);
		// One pixel of padding lets the antialiased edge fall outside the rectangle.
		quad(x - 1, y - 1, x + w + 1, y + h + 1);
		glUseProgram(0);
	}

	private static int loc(int program, String name) {
		return GL20.glGetUniformLocation(program, name);
	}
}
