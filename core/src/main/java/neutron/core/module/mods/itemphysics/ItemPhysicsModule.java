/*
 * Item Physics: dropped items lie flat on the ground and tumble while they fall. On the modern
 * releases the adapter's ItemRenderAccess.Physics asks the module's pitch per item: 90 degrees on
 * the ground, else turning with the item's age at the chosen speed. Disabling withdraws it.
 */
package neutron.core.module.mods.itemphysics;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.NumberSetting;
import neutron.spi.port.ItemRenderAccess;

public final class ItemPhysicsModule extends Module {
    private final NumberSetting speed = register(new NumberSetting("Rotation Speed", 0, 5, 0.25, 1));
    private final ItemRenderAccess.Physics physics;

    public ItemPhysicsModule(GameAccess game) {
        super(game, "Item Physics", "Dropped items lie flat and tumble as they fall.", Category.RENDER);
        physics = game.feature(ItemRenderAccess.Physics.class).orElseThrow();
    }

    @Override protected void onEnable() {
        physics.setPitch((grounded, age) -> grounded ? 90 : age * speed.getFloat() * 10 % 360);
    }

    @Override protected void onDisable() { physics.setPitch(null); }
}
