/*
 * Paints menu surfaces and centred labels on top of the game's own GUI drawing. draw saves the GL
 * attributes, the modelview matrix and the current shader program. It then forces an
 * untextured-by-default, blended, depth-free fixed-function state and sends the request to label
 * or surface. Everything is restored in finally blocks, even if painting throws. Surfaces are
 * drawn in device pixels under a 1/scale modelview scale. A larger font face is cached per
 * instance, keyed on the GUI scale, and released by dispose. A renderer that draws on the canvas a
 * modern game lends gets the same parts on that canvas, with no GL call.
 */
package neutron.core.module.mods.vanillastyle;

import java.nio.FloatBuffer;

import neutron.core.ui.render.FontRenderer;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.MenuStyle;
import neutron.core.ui.theme.Theme;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;

/** Paints the replacement surfaces in the coordinates supplied by Minecraft's own draw code. */
public final class MenuPaint {
	/**
	 * Shared by every instance and reused for each label; it is cleared before every read so the
	 * matrix always fills it from position 0.
	 */
	private static final FloatBuffer MODEL = BufferUtils.createFloatBuffer(16);
	private FontRenderer largeFont;
	/**
	 * GUI scale that largeFont was built for; 0 means no large font is held.
	 */
	private int largeFontScale;

	public void draw(Renderer r, MenuStyle style, int guiScale, int part,
	                 int x, int y, int w, int h, int state, String label, float hover) {
		// A scale below 1 is clamped to 1, so the 1f / scale divisions never divide by zero and
		// pixel sizes never collapse to zero.
		int scale = Math.max(1, guiScale);
		if (r.drawsOnCanvas()) {
			onCanvas(r, style, scale, part, x, y, w, h, state, label, hover);
			return;
		}
		// The bound program is not covered by glPushAttrib, so it is saved here and rebound in the
		// finally block.
		int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
		GL11.glPushAttrib(GL11.GL_TEXTURE_BIT | GL11.GL_COLOR_BUFFER_BIT | GL11.GL_ENABLE_BIT
				| GL11.GL_TRANSFORM_BIT | GL11.GL_DEPTH_BUFFER_BIT | GL11.GL_CURRENT_BIT);
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glPushMatrix();
		try {
			// Texturing is turned off on unit 1 and unit 0 is left active, so at most unit 0's
			// texture modulates the vertex colour.
			GL13.glActiveTexture(GL13.GL_TEXTURE1);
			GL11.glDisable(GL11.GL_TEXTURE_2D);
			GL13.glActiveTexture(GL13.GL_TEXTURE0);
			GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
			GL11.glDisable(GL11.GL_LIGHTING);
			GL11.glDisable(GL11.GL_FOG);
			GL11.glDisable(GL11.GL_ALPHA_TEST);
			GL11.glDisable(GL11.GL_CULL_FACE);
			GL11.glDisable(GL11.GL_DEPTH_TEST);
			GL11.glDepthMask(false);
			GL11.glEnable(GL11.GL_BLEND);
			GL14.glBlendEquation(GL14.GL_FUNC_ADD);
			// Colour uses normal alpha blending, while destination alpha is accumulated instead of
			// being overwritten by the source alpha.
			GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA,
					GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
			GL20.glUseProgram(0);
			// Glyph texture coordinates must reach the font unchanged. Texture generation is
			// switched off and the texture matrix is set to identity, and that matrix is pushed
			// here because glPushAttrib does not save matrix contents.
			if (part == MenuPart.LABEL) {
				GL11.glDisable(GL11.GL_TEXTURE_GEN_S);
				GL11.glDisable(GL11.GL_TEXTURE_GEN_T);
				GL11.glDisable(GL11.GL_TEXTURE_GEN_R);
				GL11.glDisable(GL11.GL_TEXTURE_GEN_Q);
				GL11.glMatrixMode(GL11.GL_TEXTURE);
				GL11.glPushMatrix();
				try {
					GL11.glLoadIdentity();
					label(r, scale, x, y, label, state, hover);
				} finally {
					GL11.glMatrixMode(GL11.GL_TEXTURE);
					GL11.glPopMatrix();
				}
			} else {
				// Surface coordinates come in device pixels and are scaled back to GUI units: at
				// scale 3, x = 10 becomes pixel 30, which is drawn at 30 / 3 = 10.
				GL11.glScalef(1f / scale, 1f / scale, 1f);
				surface(r, style, part, MenuPart.pixels(x, scale), MenuPart.pixels(y, scale),
						MenuPart.pixels(w, scale), MenuPart.pixels(h, scale), scale, state, hover);
			}
		} finally {
			GL11.glMatrixMode(GL11.GL_MODELVIEW);
			GL11.glPopMatrix();
			GL20.glUseProgram(program);
			GL11.glPopAttrib();
		}
	}

	/**
	 * On the canvas a modern game lends, where no GL call may run: the same surfaces in pixels under
	 * a 1/scale canvas transform, and the label at 0.8 of a GUI unit per pixel of the default face.
	 */
	private static void onCanvas(Renderer r, MenuStyle style, int scale, int part, int x, int y, int w,
	                             int h, int state, String label, float hover) {
		r.init();
		r.begin(0, 0);
		try {
			if (part == MenuPart.LABEL) {
				Renderer.pushTransform(x, y + 4, 0.8f, 0.8f, 0f);
				r.textCentered(r.semibold, label, 0f, 0f, 0f, 0f, labelColor(r, state, hover));
			} else {
				Renderer.pushTransform(0f, 0f, 1f / scale, 1f / scale, 0f);
				surface(r, style, part, MenuPart.pixels(x, scale), MenuPart.pixels(y, scale),
						MenuPart.pixels(w, scale), MenuPart.pixels(h, scale), scale, state, hover);
			}
			Renderer.popTransform();
		} finally {
			r.end();
		}
	}

	/** With state bit 0 clear the text is grey; with it set, white blended toward the accent by up to 35% at hover 1. */
	private static int labelColor(Renderer r, int state, float hover) {
		return (state & 1) == 0 ? 0xffaaaaaa : Theme.mix(0xffffffff, r.theme.accent(), hover * 0.35f);
	}

	private void label(Renderer r, int scale, int centerX, int vanillaTop,
	                   String label, int state, float hover) {
		// Fold the current modelview into the projection, then work in pixel units.
		MODEL.clear();
		GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, MODEL);
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glPushMatrix();
		try {
			GL11.glMultMatrix(MODEL);
			// The modelview now lives in the projection, and this 1/scale factor lets the
			// modelview below be reset to identity and addressed in pixels.
			GL11.glScalef(1f / scale, 1f / scale, 1f);
			GL11.glMatrixMode(GL11.GL_MODELVIEW);
			GL11.glLoadIdentity();
			// The text anchor is the horizontal centre, 4 GUI units below the top edge: at scale
			// 2, centerX 100 and top 20 give pixel (200, 48).
			GL11.glTranslatef(MenuPart.pixels(centerX, scale),
					MenuPart.pixels(vanillaTop + 4, scale), 0);
			// Text is 0.8 of the GUI scale. Scale 5 gives 4.0 and keeps the scaled default face;
			// scale 6 gives 4.8 and builds a face of round(62.4) = 62 by round(91.2) = 91.
			float textScale = scale * 0.8f;
			FontRenderer font = r.semibold;
			if (textScale > 4f) {
				// Large scales use a face rasterised at the target size instead of scaling.
				if (largeFontScale != scale) {
					// A scale change drops the old face before building one for the new scale.
					dispose();
					largeFont = new FontRenderer("Figtree-SemiBold", Math.round(13f * textScale),
							Math.round(19f * textScale));
					largeFontScale = scale;
				}
				// Called on every large-scale label, not only when the face is rebuilt.
				largeFont.inheritFamily(r.semibold, "bold");
				font = largeFont;
			} else {
				GL11.glScalef(textScale, textScale, 1f);
			}
			r.textCentered(font, label, 0f, 0f, 0f, 0f, labelColor(r, state, hover));
		} finally {
			GL11.glMatrixMode(GL11.GL_PROJECTION);
			GL11.glPopMatrix();
		}
	}

	private static void surface(Renderer r, MenuStyle style, int part, int x, int y, int w, int h,
	                            int scale, int state, float hover) {
		int accent = r.theme.accent();
		int tile = style.tile.argb();
		int window = style.window.argb();
		// Half the style's tile radius for each GUI scale step, in pixels.
		float radius = style.tileRadius.getFloat() * scale * 0.5f;
		switch (part) {
			// Every part except BUTTON and KNOB passes w - x and h - y, so there w and h are right
			// and bottom edges rather than sizes.
			case MenuPart.WORLD -> r.rect(x, y, w - x, h - y, style.scrim.argb());
			case MenuPart.DIRT -> {
				// The window colour is forced opaque, then mixed over near-black by the window's
				// own alpha, so the result is always opaque.
				int base = window | 0xff000000;
				r.rect(x, y, w - x, h - y, Theme.mix(0xff101010, base, Theme.a(window)));
			}
			case MenuPart.LIST -> r.rect(x, y, w - x, h - y, tile);
			case MenuPart.FIELD -> {
				r.rounded(x, y, w - x, h - y, radius, tile);
				// The border is at least 1 pixel and 0.6 pixel per scale step; any non-zero state
				// paints it in the accent colour.
				r.ring(x, y, w - x, h - y, radius, Math.max(1f, scale * 0.6f),
						state != 0 ? accent : style.border.argb());
			}
			case MenuPart.BUTTON -> {
				// When state bit 0 is clear the tile is faded to 55%; hover then tints the fill by
				// up to 13% and the border by up to 80% toward the accent.
				int base = (state & 1) == 0 ? Theme.fade(tile, 0.55f) : tile;
				r.rounded(x, y, w, h, radius, Theme.mix(base, accent, hover * 0.13f));
				r.ring(x, y, w, h, radius, Math.max(1f, scale * 0.6f),
						Theme.mix(style.border.argb(), accent, hover * 0.8f));
			}
			// The bar is 2 GUI units tall and sits between 4 and 2 units above the bottom edge.
			case MenuPart.KNOB -> r.rounded(x, y + h - 4 * scale, w, 2 * scale, scale, accent);
			case MenuPart.STRIP -> r.rect(x, y, w - x, h - y,
					Theme.mix(0xff101010, window | 0xff000000, Theme.a(window)));
			// The throw happens inside draw's try, so GL state is still restored.
			default -> throw new IllegalArgumentException("Unknown menu part " + part);
		}
	}

	/**
	 * Also called from label before a rebuild; once the font is gone, further calls do nothing.
	 */
	public void dispose() {
		if (largeFont != null) {
			largeFont.dispose();
			largeFont = null;
			largeFontScale = 0;
		}
	}
}
