/*
 * Old Animations: the 1.7 first-person poses for blocking, bows, rods, eating, sneaking and armor,
 * and clocks and compasses that hold still. On the modern releases the adapter's LegacyHandAccess
 * takes the poses and is ticked once a client tick for the blocking swing, and its
 * ItemAnimationAccess pauses the items; each where the adapter serves it. Disabling turns all off.
 */
package neutron.core.module.mods.oldanimations;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.Setting;
import neutron.spi.port.ItemAnimationAccess;
import neutron.spi.port.LegacyHandAccess;

public final class OldAnimationsModule extends Module {
    private final BoolSetting block = register(new BoolSetting("Blocking", true));
    private final BoolSetting bow = register(new BoolSetting("Bow", true));
    private final BoolSetting rod = register(new BoolSetting("Fishing Rod", true));
    private final BoolSetting food = register(new BoolSetting("Eating", true));
    private final BoolSetting sneak = register(new BoolSetting("Sneaking", true));
    private final BoolSetting armor = register(new BoolSetting("Armor", true));
    private final BoolSetting clock = register(new BoolSetting("Still Clock", false));
    private final BoolSetting compass = register(new BoolSetting("Still Compass", false));
    private final LegacyHandAccess hand;
    private final ItemAnimationAccess items;

    public OldAnimationsModule(GameAccess game) {
        super(game, "Old Animations", "Bring back the 1.7 hand and item animations.", Category.RENDER);
        hand = game.feature(LegacyHandAccess.class).orElse(null);
        items = game.feature(ItemAnimationAccess.class).orElse(null);
        for (Setting<?> setting : getSettings()) setting.onChange(() -> { if (isEnabled()) onEnable(); });
    }

    @Override protected void onEnable() {
        if (hand != null) hand.configure(block.isOn(), bow.isOn(), rod.isOn(), food.isOn(), sneak.isOn(), armor.isOn());
        if (items != null) items.pauseItems(clock.isOn(), compass.isOn());
    }

    @Override public void onTick() {
        if (hand != null) hand.tick();
    }

    @Override protected void onDisable() {
        if (hand != null) hand.configure(false, false, false, false, false, false);
        if (items != null) items.pauseItems(false, false);
    }
}
