/*
 * GUI Scale: separate scales for the HUD and for menus, 0 leaving the game's own. On the modern
 * releases both go to the G2mGuiScale port, which resizes the game when the wanted scale changes;
 * disabling hands back 0 and 0.
 */
package neutron.core.module.mods.guiscale;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.NumberSetting;
import neutron.spi.port.G2mGuiScale;

/** HUD and menu GUI scales. */
public final class GuiScaleModule extends Module {
    private final NumberSetting hud = register(new NumberSetting("HUD Scale", 0, 6, 1, 0));
    private final NumberSetting menu = register(new NumberSetting("Menu Scale", 0, 6, 1, 0));
    private final G2mGuiScale port;

    public GuiScaleModule(GameAccess game, G2mGuiScale port) {
        super(game, "GUI Scale", "Sets separate GUI scales for the HUD and for menus.", Category.RENDER);
        this.port = port;
        hud.onChange(this::apply);
        menu.onChange(this::apply);
    }

    private void apply() {
        if (isEnabled()) port.setScales((int) hud.getDouble(), (int) menu.getDouble());
    }

    @Override protected void onEnable() { apply(); }

    @Override protected void onDisable() { port.setScales(0, 0); }
}
