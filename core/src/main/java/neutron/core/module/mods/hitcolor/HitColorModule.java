/*
 * Hit Color: the colour a hurt entity flashes in place of the game's red, on its armor too if set.
 * On the modern releases the adapter's G2mHitColor takes the colour; disabling clears it.
 */
package neutron.core.module.mods.hitcolor;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.Setting;
import neutron.spi.port.G2mHitColor;

public final class HitColorModule extends Module {
    private final ColorSetting color = register(new ColorSetting("Color", 0x4DFF0000));
    private final BoolSetting armor = register(new BoolSetting("Armor", true));
    private final G2mHitColor tint;

    public HitColorModule(GameAccess game) {
        super(game, "Hit Color", "Change the colour entities flash when hit.", Category.RENDER);
        tint = game.feature(G2mHitColor.class).orElseThrow();
        for (Setting<?> setting : getSettings()) setting.onChange(() -> { if (isEnabled()) onEnable(); });
    }

    @Override protected void onEnable() { tint.setTint(color.argb(), armor.isOn()); }

    @Override protected void onDisable() { tint.clearTint(); }
}
