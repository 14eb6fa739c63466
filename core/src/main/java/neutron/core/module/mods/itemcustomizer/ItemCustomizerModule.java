/*
 * Item Customizer: moves and resizes the item held in first person. On the modern releases the
 * adapter's ItemRenderAccess.Held hands the module's transform the pose before the arm is placed,
 * which it moves, and before the item is drawn, which it scales; maps stay as the game draws them.
 * Disabling withdraws the transform.
 */
package neutron.core.module.mods.itemcustomizer;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.NumberSetting;
import neutron.spi.port.ItemRenderAccess;

public final class ItemCustomizerModule extends Module {
    private final NumberSetting x = register(new NumberSetting("X", -1, 1, 0.05, 0));
    private final NumberSetting y = register(new NumberSetting("Y", -1, 1, 0.05, 0));
    private final NumberSetting z = register(new NumberSetting("Z", -1, 1, 0.05, 0));
    private final NumberSetting scale = register(new NumberSetting("Scale", 0.25, 2, 0.05, 1));
    private final ItemRenderAccess.Held held;

    public ItemCustomizerModule(GameAccess game) {
        super(game, "Item Customizer", "Move and resize the item in your hand.", Category.RENDER);
        held = game.feature(ItemRenderAccess.Held.class).orElseThrow();
    }

    @Override protected void onEnable() {
        held.setTransform(new ItemRenderAccess.HeldTransform() {
            @Override public void offset(ItemRenderAccess.Pose pose, boolean shield) {
                pose.translate(x.getFloat(), y.getFloat(), z.getFloat());
            }

            @Override public void model(ItemRenderAccess.Pose pose, boolean map, boolean totem) {
                if (!map) pose.scale(scale.getFloat());
            }
        });
    }

    @Override protected void onDisable() { held.setTransform(null); }
}
