/*
 * Implements PanelCanvas on top of OpenGlUiBackend. Frame, scissor and primitive calls are
 * forwarded directly, rounded and ring shapes become UiFill commands, and small icons are built
 * from fills, ellipses and matrix transforms. The class owns the font slots: it creates them in
 * init and frees them in dispose, and textFamily points the text slots at another family's system
 * fonts. init needs a current GL context and must come before any drawing or textFamily call, and
 * each frame is bracketed by begin and end. Built over the frames a modern game lends, it draws on
 * each frame's Canvas instead (CanvasUiBackend) and runs no OpenGL call; pushTransform moves
 * whichever of the two draws the open frame.
 */
package neutron.core.ui.render;

import java.util.function.Supplier;

import neutron.core.portable.menu.PanelCanvas;
import neutron.core.render.UiFill;
import neutron.core.render.UiResources;
import neutron.core.ui.theme.Theme;
import neutron.spi.Canvas;
import neutron.spi.GameText;

import org.lwjgl.opengl.GL11;

public final class Renderer implements PanelCanvas {
	/**
	 * Holds no GL objects until init, and has them released by dispose.
	 */
	private final OpenGlUiBackend backend;

	/** Active palette. */
	public final Theme theme;

	// The face each slot holds; textFamily switches the text slots.
	public FontRenderer body;		// 14 Medium
	public FontRenderer caption;	// 13 Regular
	public FontRenderer label;		// 13 Medium
	public FontRenderer semibold;	// 13 SemiBold
	public FontRenderer title;		// 20 ExtraBold
	public FontRenderer brand;		// 14 ExtraBold
	public FontRenderer value;		// 12 JetBrains Mono
	public FontRenderer key;		// 11 JetBrains Mono

	/** Icon glyphs from the bundled fa-solid-900 face. */
	public FontRenderer icons;
	public FontRenderer compactIcons;
	public FontRenderer tileName;	// 16 Figtree SemiBold - tile titles

	/**
	 * Set only after every resource has been created; dispose clears it.
	 */
	private boolean initialised;
	/**
	 * Starts as, and is reset to, "Neutron", so calling textFamily("Neutron") before any switch
	 * does nothing.
	 */
	private String family = "Neutron";
	private UiResources systemFonts;
	private final GameText gameText;

	public Renderer(Theme theme) {
		this(theme, (GameText) null);
	}

	public Renderer(Theme theme, GameText gameText) {
		this.theme = theme;
		this.gameText = gameText;
		backend = new OpenGlUiBackend();
	}

	/** Draws on the canvas frames gives for each frame; the game draws its own text there. */
	public Renderer(Theme theme, Supplier<Canvas> frames) {
		this.theme = theme;
		gameText = null;
		backend = new CanvasUiBackend(frames);
	}

	/** Needs a current GL context; releases everything again if setup fails. */
	public void init() {
		if (initialised) return;
		// If initResources throws, the finally block disposes whatever was built so far and the
		// exception still propagates; once init has succeeded, later calls return at once.
		try {
			initResources();
			initialised = true;
		} finally {
			if (!initialised) dispose();
		}
	}

	private void initResources() {
		// The backend is set up first; dispose skips any font slot still null, so a failure
		// partway through cleans up correctly.
		backend.init();
		if (backend instanceof CanvasUiBackend canvas) {
			canvasFonts(canvas);
			return;
		}
		body = new FontRenderer("Figtree-Medium", 14, 21);
		caption = new FontRenderer("Figtree-Regular", 13, 20);
		label = new FontRenderer("Figtree-Medium", 13, 20);
		semibold = new FontRenderer("Figtree-SemiBold", 13, 19);
		title = new FontRenderer("Figtree-ExtraBold", 20, 30);
		brand = new FontRenderer("Figtree-ExtraBold", 14, 21);
		value = new FontRenderer("JetBrainsMono-Regular", 12, 18);
		tileName = new FontRenderer("Figtree-SemiBold", 16, 22);
		icons = new FontRenderer("fa-solid-900", 42, 50, ModuleIcons.repertoire());
		compactIcons = new FontRenderer("fa-solid-900", 28, 34, ModuleIcons.repertoire());
		key = new FontRenderer("JetBrainsMono-Regular", 11, 16);
	}

	/** The slots as the canvas faces MenuCanvas maps them from, with the same sizes and lines. */
	private void canvasFonts(CanvasUiBackend canvas) {
		body = new FontRenderer(canvas, "medium", 14, 21);
		caption = new FontRenderer(canvas, "regular", 13, 20);
		label = new FontRenderer(canvas, "medium", 13, 20);
		semibold = new FontRenderer(canvas, "bold", 13, 19);
		title = new FontRenderer(canvas, "bold", 20, 30);
		brand = new FontRenderer(canvas, "bold", 14, 21);
		value = new FontRenderer(canvas, "hud-mono", 12, 18);
		tileName = new FontRenderer(canvas, "tile-name", 16, 22);
		icons = new FontRenderer(canvas, "icons", 42, 50);
		compactIcons = new FontRenderer(canvas, "icons", 28, 34);
		key = new FontRenderer(canvas, "key", 11, 16);
	}

	/** Switches the text faces to the named family; on a lent canvas the game's backend draws it. */
	public void textFamily(String family) {
		if (this.family.equals(family)) return;
		this.family = family;
		if (backend instanceof CanvasUiBackend canvas) {
			canvas.textFamily(family);
			return;
		}
		// System fonts are loaded on the first switch only and kept until dispose.
		if (systemFonts == null) systemFonts = FontRenderer.legacyResources();
		systemFonts.textFamily(family);

		// The slots are dereferenced directly, so init must already have run.
		body.selectFont(systemFonts, "medium", gameText);
		caption.selectFont(systemFonts, "regular", gameText);
		label.selectFont(systemFonts, "medium", gameText);
		semibold.selectFont(systemFonts, "bold", gameText);
		title.selectFont(systemFonts, "bold", gameText);
		brand.selectFont(systemFonts, "bold", gameText);
		value.selectFont(systemFonts, "hud-mono", gameText);
		key.selectFont(systemFonts, "key", gameText);
		tileName.selectFont(systemFonts, "tile-name", gameText);
		// icons keep the bundled fa-solid-900 glyphs.
	}

	/** True when this renderer draws on the canvases a game lends rather than with OpenGL. */
	public boolean drawsOnCanvas() {
		return backend instanceof CanvasUiBackend;
	}

	public boolean isInitialised() {
		return initialised;
	}

	public void dispose() {
		FontRenderer[] fonts = {
			body, caption, label, semibold, title, brand, value, key, icons, compactIcons, tileName,
		};
		for (FontRenderer font : fonts) {
			if (font != null) font.dispose();
		}
		tileName = null;
		compactIcons = null;
		icons = null;
		key = null;
		value = null;
		brand = null;
		title = null;
		semibold = null;
		label = null;
		caption = null;
		body = null;
		if (systemFonts != null) {
			systemFonts.clear();
			systemFonts = null;
		}
		// Resetting the family means the first textFamily after a re-init is applied instead of
		// skipped.
		family = "Neutron";
		backend.dispose();
		initialised = false;
	}

	// ---- Frame state ----------------------------------------------------------
	public void begin(int w, int h) {
		backend.begin(w, h);
	}

	public void end() {
		backend.end();
	}

	/**
	 * Moves, rotates and scales what is drawn until popTransform: the canvas's pose while a lent
	 * frame is open, else the OpenGL modelview matrix.
	 */
	public static void pushTransform(float dx, float dy, float sx, float sy, float degrees) {
		CanvasUiBackend frame = CanvasUiBackend.open;
		if (frame != null) {
			frame.pushTransform();
			frame.transform(dx, dy, sx, sy, degrees);
			return;
		}
		GL11.glPushMatrix();
		GL11.glTranslatef(dx, dy, 0.0F);
		GL11.glRotatef(degrees, 0.0F, 0.0F, 1.0F);
		GL11.glScalef(sx, sy, 1.0F);
	}

	public static void popTransform() {
		CanvasUiBackend frame = CanvasUiBackend.open;
		if (frame != null) frame.popTransform();
		else GL11.glPopMatrix();
	}

	public void pushScissor(float x, float y, float w, float h) {
		backend.pushScissor(x, y, w, h);
	}

	public void popScissor() {
		backend.popScissor();
	}

	// ---- Primitives -----------------------------------------------------------
	public void rect(float x, float y, float w, float h, int argb) {
		backend.rect(x, y, w, h, argb);
	}

	/** Rounded fill. */
	public void rounded(float x, float y, float w, float h, float radius, int argb) {
		fill(x, y, w, h, radius, argb, false, false, 0f);
	}

	/** Fully rounded strip drawn in hue mode with the given opacity. */
	public void hueStrip(float x, float y, float w, float h, int opacity) {
		// opacity is shifted into the alpha byte above the accent's RGB, so it should be 0–255;
		// 128 gives alpha 0x80.
		fill(x, y, w, h, 999, (opacity << 24) | (Theme.accentAt(0) & 0xFFFFFF), true, false, 0f);
	}

	/** Ring outline of the given thickness. */
	public void ring(float x, float y, float w, float h, float radius, float thick, int argb) {
		fill(x, y, w, h, radius, argb, false, true, thick);
	}

	/** Atom icon: three rotated ellipses around a dot, scaled from a 24-unit grid. */
	public void atom(float x, float y, int icon, int argb) {
		// With icon 48, unit is 2: the ellipses are 20 by 8.4 with a 4.4 stroke at 0, 60 and 120
		// degrees, around an 8×8 dot on the same centre.
		float cx = Math.round(x) + icon / 2f;
		float cy = Math.round(y) + icon / 2f;
		float unit = icon / 24f;
		for (int i = 0; i < 3; i++) backend.ellipse(cx, cy, 10f * unit, 4.2f * unit, i * 60, 2.2f * unit, argb);
		rounded(cx - 2f * unit, cy - 2f * unit, 4f * unit, 4f * unit, 999, argb);
	}

	public void magnifier(float x, float y, int argb) {
		backend.ellipse(x + 6.5f, y + 6.5f, 4f, 4f, 0, 1.5f, argb);
		backend.pushTransform();
		// The try/finally keeps the push and pop paired even if drawing throws; the handle is
		// drawn at the origin after translating to (x+10, y+10) and turning 45 degrees.
		try {
			backend.translate(x + 10f, y + 10f);
			backend.rotate(45);
			rounded(-1f, -1f, 5f, 2f, 1f, argb);
		} finally {
			backend.popTransform();
		}
	}

	public void chevron(float cx, float cy, int argb) {
		backend.pushTransform();
		try {
			backend.translate(cx, cy);
			backend.rotate(45);
			rounded(-5f, 0, 6f, 1.5f, 0.75f, argb);
			rounded(0, -5f, 1.5f, 6f, 0.75f, argb);
		} finally {
			backend.popTransform();
		}
	}

	public void gear(float cx, float cy, int argb) {
		// A ring of diameter 12 centred on (cx, cy), then eight 2×3 teeth starting 8 above the
		// centre, each turned a further 45 degrees; popTransform undoes the full turn.
		ring(cx - 6f, cy - 6f, 12f, 12f, 999, 2f, argb);
		backend.pushTransform();
		try {
			backend.translate(cx, cy);
			for (int i = 0; i < 8; i++) {
				rounded(-1f, -8f, 2f, 3f, 1f, argb);
				backend.rotate(45);
			}
		} finally {
			backend.popTransform();
		}
	}

	public void shadow(float x, float y, float w, float h, float spread, float a) {
		// The spread argument is the backend's blur, so the drawn quad reaches twice that value
		// beyond each side.
		backend.shadow(x, y, w, h, spread, a);
	}

	/** Builds the fill command and draws it only when it is drawable. */
	private void fill(float x, float y, float w, float h, float radius, int argb,
						boolean hue, boolean ring, float ringWidth) {
		UiFill command = new UiFill(x, y, w, h, radius, argb, hue, ring, ringWidth);
		// A command that UiFill reports as not drawable is dropped before any program is bound.
		if (command.drawable()) backend.fill(command);
	}

	// ---- Text -----------------------------------------------------------------

	public void text(FontRenderer font, String text, float x, float top, int argb) {
		// Passes 0 where textGradient passes its right-hand colour.
		font.draw(text, x, top, argb, 0);
	}

	/** Centred within a box. */
	public void textCentered(FontRenderer font, String text, float x, float y, float w, float h, int argb) {
		// Example: w 100, text width 40, h 30 and drawHeight 20 place the text at x+30, y+5.
		text(font, text, x + (w - font.width(text)) / 2f, y + (h - font.drawHeight) / 2f, argb);
	}

	/** Menu text is vertically centred on its line. */
	public void menuText(FontRenderer font, String text, float x, float laneTop, int argb) {
		// The vertical centre passed is half the font's draw height below laneTop.
		font.drawCenteredY(text, x, laneTop + font.drawHeight / 2f, argb);
	}

	public void menuTextCentered(FontRenderer font, String text, float x, float y, float w, float h, int argb) {
		font.drawCenteredY(text, x + (w - font.width(text)) / 2f, y + h / 2f, argb);
	}

	public void textGradient(FontRenderer font, String text, float x, float top, int argbL, int argbR) {
		font.draw(text, x, top, argbL, argbR);
	}
}
