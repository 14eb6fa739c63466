/*
 * Menu Style: the game's own menus (buttons, sliders, text fields, lists and backgrounds) drawn in
 * the Neutron menu's look. It is the painter Bridge asks before each part the patched menu code
 * draws: while enabled, and once the menu's renderer has started, it paints the part with MenuPaint
 * in the MenuStyle it carries and the game skips its own drawing; otherwise the game draws it.
 */
package neutron.core.module.mods.vanillastyle;

import java.util.function.Supplier;

import neutron.bridge.Bridge;
import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.MenuStyle;

public final class MenuStyleModule extends Module implements Bridge.MenuPainter {
    private final MenuPaint paint = new MenuPaint();
    private final Supplier<Renderer> renderer;
    private final Supplier<MenuStyle> style;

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

    @Override
    protected void onDisable() {
        paint.dispose();
    }
}
