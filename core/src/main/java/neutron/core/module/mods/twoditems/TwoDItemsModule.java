/*
 * 2D Items: draws dropped items as flat sprites facing the camera, one per stack. On the modern
 * releases the adapter's ItemRenderAccess.Sprite takes the sprite width; disabling sets it to 0,
 * the game's models.
 */
package neutron.core.module.mods.twoditems;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.NumberSetting;
import neutron.spi.port.ItemRenderAccess;

public final class TwoDItemsModule extends Module {
    private final NumberSetting size = register(new NumberSetting("Size", 0.1, 1, 0.05, 0.5));
    private final ItemRenderAccess.Sprite sprite;

    public TwoDItemsModule(GameAccess game) {
        super(game, "2D Items", "Show dropped items as flat pictures.", Category.RENDER);
        sprite = game.feature(ItemRenderAccess.Sprite.class).orElseThrow();
        size.onChange(() -> { if (isEnabled()) onEnable(); });
    }

    @Override protected void onEnable() { sprite.setWidth(size.getFloat()); }

    @Override protected void onDisable() { sprite.setWidth(0); }
}
