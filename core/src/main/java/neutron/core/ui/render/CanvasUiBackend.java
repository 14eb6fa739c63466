/*
 * Draws the 2D interface on the Canvas a modern game lends for each frame, where no OpenGL call
 * may run: begin takes the frame's canvas from frames and end lets it go, and rects, fills,
 * shadows, scissors, transforms and the slots' text go to that canvas. While its frame is open it
 * is the backend Renderer.pushTransform moves. Text measured between frames, as a click places a
 * caret, goes through UiResources by the canvas's own rules.
 */
package neutron.core.ui.render;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;
import java.util.function.Supplier;

import neutron.core.render.FontAtlas;
import neutron.core.render.UiFill;
import neutron.core.render.UiResources;
import neutron.spi.Canvas;

final class CanvasUiBackend extends OpenGlUiBackend {
	/** The backend whose frame is open, or null while none is. */
	static CanvasUiBackend open;

	private final Supplier<Canvas> frames;
	private final UiResources measure = new UiResources(CanvasUiBackend.class.getClassLoader(), null);
	private Canvas canvas;
	/** Canvas transforms in place, and how many were in place at each pushTransform still open. */
	private int depth;
	private final Deque<Integer> saved = new ArrayDeque<Integer>();

	CanvasUiBackend(Supplier<Canvas> frames) {
		this.frames = frames;
	}

	@Override void init() {}

	@Override void dispose() {}

	@Override public void begin(int w, int h) {
		canvas = Objects.requireNonNull(frames.get(), "No canvas lent for this frame");
		open = this;
	}

	/** Transforms and clips still in place end with the canvas's frame. */
	@Override public void end() {
		canvas = null;
		open = null;
		depth = 0;
		saved.clear();
	}

	@Override void pushTransform() { saved.push(depth); }

	@Override void popTransform() {
		for (int to = saved.pop(); depth > to; depth--) canvas.popTransform();
	}

	@Override void translate(float x, float y) { transform(x, y, 1, 1, 0); }

	@Override void rotate(float degrees) { transform(0, 0, 1, 1, degrees); }

	/** Moves, rotates and scales until the popTransform that closes the current level. */
	void transform(float dx, float dy, float sx, float sy, float degrees) {
		canvas.pushTransform(dx, dy, sx, sy, degrees);
		depth++;
	}

	@Override public void pushScissor(float x, float y, float w, float h) { canvas.pushClip(x, y, w, h); }

	@Override public void popScissor() { canvas.popClip(); }

	@Override public void rect(float x, float y, float w, float h, int argb) { canvas.rect(x, y, w, h, argb); }

	/** The canvas has no ellipse, so the stroke is a ring with fully rounded ends along the turned axes. */
	@Override void ellipse(float cx, float cy, float a, float b, int angle, float stroke, int argb) {
		canvas.pushTransform(cx, cy, 1, 1, angle);
		try {
			canvas.ring(-a - stroke / 2f, -b - stroke / 2f, 2 * a + stroke, 2 * b + stroke,
					Math.min(a, b) + stroke / 2f, stroke, argb);
		} finally {
			canvas.popTransform();
		}
	}

	@Override public void shadow(float x, float y, float w, float h, float blur, float alpha) {
		canvas.shadow(x, y, w, h, blur, alpha);
	}

	@Override void fill(UiFill f) {
		if (f.hue) canvas.hueStrip(f.left, f.top, f.width, f.height, f.argb >>> 24);
		else if (f.ring) canvas.ring(f.left, f.top, f.width, f.height, f.radius, f.ringWidth, f.argb);
		else canvas.rounded(f.left, f.top, f.width, f.height, f.radius, f.argb);
	}

	void textFamily(String family) { measure.textFamily(family); }

	/** Whether the canvas draws the face with the game's font, which draws its own shadow. */
	boolean usesGameFont(String face) { return measure.usesGameFont(face); }

	float textWidth(String face, float size, String text) {
		return canvas != null ? canvas.textWidth(face, size, text) : measure.textWidth(measure.font(face, size), text);
	}

	/**
	 * With center null, y is the line's top, otherwise the middle of the sample's ink. shadow lets
	 * the game font draw its own shadow; other text is drawn without one, as FontRenderer draws it.
	 */
	void text(String face, float size, String text, float x, float y, int color, int gradientEnd,
			FontAtlas.InkSample center, boolean shadow) {
		if (center == FontAtlas.InkSample.LABEL) canvas.centeredTextY(face, size, text, x, y, color);
		else if (center != null && shadow) canvas.centeredNumberY(face, size, text, x, y, color);
		else if (center != null) canvas.centeredNumberY(face, size, text, x, y, color, 0);
		else if (shadow) canvas.text(face, size, text, x, y, color, gradientEnd == 0 ? color : gradientEnd);
		else canvas.text(face, size, text, x, y, color, gradientEnd == 0 ? color : gradientEnd, 0);
	}
}
