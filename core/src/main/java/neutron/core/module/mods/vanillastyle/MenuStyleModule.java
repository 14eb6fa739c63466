/*
 * Menu Style: the game's own menus (buttons, sliders, text fields, lists and backgrounds) drawn in
 * the Neutron menu's look. It is the painter Bridge asks before each part the patched menu code
 * draws: while enabled, and once the menu's renderer has started, it paints the part with MenuPaint
 * in the MenuStyle it carries and the game skips its own drawing; otherwise the game draws it.
 * On the modern releases it is the adapter's MenuStyleAccess painter while enabled, and paints
 * each part on the canvas the adapter lends for it.
 */
package neutron.core.module.mods.vanillastyle;

import java.util.function.Supplier;

import neutron.bridge.Bridge;
import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.MenuStyle;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.port.MenuStyleAccess;

public final class MenuStyleModule extends Module implements Bridge.MenuPainter {
	private final MenuPaint paint = new MenuPaint();
	private final Supplier<Renderer> renderer;
	private final Supplier<MenuStyle> style;
	/** The canvas lent for the part being painted on a modern release, else null. */
	private Canvas lent;

	/** renderer gives the menu's renderer and style the menu's look, both once the menu is built. */
	public MenuStyleModule(GameAccess game, Supplier<Renderer> renderer, Supplier<MenuStyle> style) {
		super(game, "Menu Style", "Draws the game's menus in the Neutron menu style.", Category.RENDER);
		this.renderer = renderer;
		this.style = style;
	}

	/** State bit 1 (hovered) lights the part fully. */
	@Override
	public boolean paint(Object screen, int part, int x, int y, int width, int height, int state, String label) {
		if (!isEnabled()) return false;
		Renderer r;
		try {
			r = renderer.get();
		} catch (RuntimeException | LinkageError unavailable) {
			return false;
		}
		paint.draw(r, style.get(), game.guiScale(), part, x, y, width, height, state, label,
				(state & 2) != 0 ? 1f : 0f);
		return true;
	}

	/** The part on the canvas lent for it, in GUI units; a label comes with its widget's bounds. */
	private boolean paint(Canvas canvas, Frame frame, MenuStyleAccess.Part part, int x, int y, int width,
			int height, int state, String label) {
		lent = canvas;
		try {
			boolean text = part == MenuStyleAccess.Part.LABEL;
			return paint(null, part.ordinal(), text ? x + width / 2 : x, text ? y + (height - 8) / 2 : y,
					width, height, state, label);
		} finally {
			lent = null;
		}
	}

	/** The canvas a modern renderer of this module draws on. */
	public Canvas lent() {
		return lent;
	}

	@Override
	protected void onEnable() {
		game.feature(MenuStyleAccess.class).ifPresent(port -> port.setPainter(this::paint));
	}

	@Override
	protected void onDisable() {
		game.feature(MenuStyleAccess.class).ifPresent(port -> port.setPainter(null));
		paint.dispose();
	}
}
