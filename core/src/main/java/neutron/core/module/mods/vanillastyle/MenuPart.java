/*
 * Integer codes for the parts MenuPaint draws, plus its GUI-unit to pixel conversion.
 */
package neutron.core.module.mods.vanillastyle;

/** The surfaces Minecraft asks to be painted. */
public final class MenuPart {
	public static final int BUTTON = 0, LABEL = 1, KNOB = 2, WORLD = 3,
			DIRT = 4, LIST = 5, STRIP = 6, FIELD = 7;
	static int pixels(int units, int scale) { return units * scale; }

	private MenuPart() {}
}
