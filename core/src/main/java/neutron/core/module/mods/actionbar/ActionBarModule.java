/*
 * Restyles the action-bar message through the game's action-bar port: the style its settings make
 * is handed over when the module is enabled or a setting changes, and withdrawn when it is
 * disabled, which gives the game's own bar back.
 */
package neutron.core.module.mods.actionbar;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.Setting;
import neutron.spi.port.ActionBarAccess;

/** Colour, size, position and shadow of the action bar. */
public final class ActionBarModule extends Module {
    private final BoolSetting hide = register(new BoolSetting("Hide", false));
    private final ColorSetting color = register(new ColorSetting("Color", 0xFFFFFFFF));
    private final NumberSetting scale = register(new NumberSetting("Scale", 0.5, 2, 0.05, 1));
    private final NumberSetting offset = register(new NumberSetting("Offset", -100, 100, 1, 0));
    private final BoolSetting shadow = register(new BoolSetting("Shadow", true));
    private final ActionBarAccess port;

    public ActionBarModule(GameAccess game) {
        super(game, "Action Bar", "Changes how the action bar message is drawn.", Category.HUD);
        this.port = game.feature(ActionBarAccess.class).orElseThrow();
        for (Setting<?> setting : getSettings()) setting.onChange(() -> { if (isEnabled()) onEnable(); });
    }

    @Override
    protected void onEnable() {
        port.setStyle(new ActionBarAccess.Style(hide.isOn(), color.argb(), scale.getFloat(), offset.getFloat(),
                shadow.isOn()));
    }

    @Override
    protected void onDisable() {
        port.setStyle(null);
    }
}
