/*
 * Draws the emote pie menu centred on the screen, one sector per emote, with a Cancel disc in the
 * middle. The sector the hit test reports under the mouse is drawn highlighted. On a canvas a
 * modern game lends, which draws no strips, each sector is a fan of thin turned rectangles.
 */
package neutron.core.module.mods.emotes;

import neutron.core.portable.emotes.Emote;
import neutron.core.portable.emotes.EmoteSlot;
import neutron.core.ui.render.Renderer;

import static org.lwjgl.opengl.GL11.*;

/** Pie-menu rendering and hit testing for the emote wheel. */
public final class EmoteWheel {

	private static final Emote[] SECTORS = Emote.values();
	/**
	 * The angle given to each sector; with eight emotes it is π/4.
	 */
	private static final double ARC = Math.PI * 2D / SECTORS.length;

	/** Hit-tests a screen coordinate against the wheel. */
	public static Emote hit(float mouseX, float mouseY, int width, int height) {
		EmoteSlot slot = EmoteSlot.hit(mouseX, mouseY, width, height);
		return slot == null ? null : Emote.byId(slot.id);
	}

	public static void draw(Renderer r, float mouseX, float mouseY, int width, int height) {
		float cx = width * 0.5f, cy = height * 0.5f;
		float outer = EmoteSlot.radius(width, height);
		Emote selected = hit(mouseX, mouseY, width, height);

		for (int i = 0; i < SECTORS.length; i++) {
			// The first sector is centred at -π/2, pointing from the centre toward cy - outer, and
			// later sectors follow at increasing angles.
			double centre = -Math.PI / 2D + i * ARC;
			if (r.drawsOnCanvas()) sector(r, cx, cy, outer, centre, selected == SECTORS[i] ? 0xF51F6E8C : 0xE6121721);
			else {
			glDisable(GL_TEXTURE_2D);
			if (selected == SECTORS[i]) glColor4f(0.12f, 0.43f, 0.55f, 0.96f);
			else glColor4f(0.07f, 0.09f, 0.13f, 0.90f);
			glBegin(GL_QUAD_STRIP);
			int steps = 48;
			for (int j = 0; j <= steps; j++) {
				// Each sector spans its arc less 0.025 radians, which leaves gaps between sectors.
				// It runs from 0.29 to 1.0 of the outer radius as 49 vertex pairs.
				double a = centre + (j / (double)steps - 0.5D) * (ARC - 0.025D);
				double dx = outer * Math.cos(a), dy = outer * Math.sin(a);
				glVertex2d(cx + dx * 0.29D, cy + dy * 0.29D);
				glVertex2d(cx + dx, cy + dy);
			}
			glEnd();
			}

			float centreX = cx + (float)Math.cos(centre) * outer * 0.65f;
			float centreY = cy + (float)Math.sin(centre) * outer * 0.65f;
			r.textCentered(r.semibold, SECTORS[i].title, centreX - 60, centreY - 12, 120, 24, -1);
		}
		// The disc's radius is 0.27 of the outer radius, just inside the ring's inner edge at
		// 0.29.
		float cancel = outer * 0.54f;
		r.rounded(cx - cancel * 0.5f, cy - cancel * 0.5f, cancel, cancel, cancel * 0.5f, 0xCC111820);
		r.textCentered(r.caption, "Cancel", cx - 45, cy - 12, 90, 24, 0xFFE4EDF0);

		r.textCentered(r.caption, "Click to play   ·   Esc to close", cx - 100, cy + outer, 200, 24, -1);
	}

	/** The same 48 steps of the sector's arc, each a rectangle from 0.29 to 1.0 of the radius. */
	private static void sector(Renderer r, float cx, float cy, float outer, double centre, int argb) {
		int steps = 48;
		double span = ARC - 0.025D;
		float width = (float) (outer * span / steps) + 0.5f;
		for (int j = 0; j < steps; j++) {
			double a = centre + ((j + 0.5D) / steps - 0.5D) * span;
			Renderer.pushTransform(cx, cy, 1f, 1f, (float) Math.toDegrees(a));
			try {
				r.rect(outer * 0.29f, -width / 2f, outer * 0.71f, width, argb);
			} finally {
				Renderer.popTransform();
			}
		}
	}
}
