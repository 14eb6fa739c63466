/*
 * Damage Tint: tints a hurt entity's body, not its armor, in one colour. On the modern releases the
 * adapter's G2mHitColor takes the colour; disabling clears it.
 */
package neutron.core.module.mods.damagetint;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.ColorSetting;
import neutron.spi.port.G2mHitColor;

public final class DamageTintModule extends Module {
    private final ColorSetting color = register(new ColorSetting("Color", 0x4D0000FF));
    private final G2mHitColor tint;

    public DamageTintModule(GameAccess game) {
        super(game, "Damage Tint", "Tint entities in a colour of your own while they are hurt.", Category.RENDER);
        tint = game.feature(G2mHitColor.class).orElseThrow();
        color.onChange(() -> { if (isEnabled()) onEnable(); });
    }

    @Override protected void onEnable() { tint.setTint(color.argb(), false); }

    @Override protected void onDisable() { tint.clearTint(); }
}
