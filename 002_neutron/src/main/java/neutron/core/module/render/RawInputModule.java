/*
 * Raw Input: while enabled, the game reads unaccelerated mouse motion. On the modern releases the
 * RawInputAccess port switches the game's raw mouse motion on and back, and where the game runs on
 * SDL the RawInputScalingAccess port also sets whether the system's pointer scaling applies.
 */
package neutron.core.module.render;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.spi.port.RawInputAccess;
import neutron.spi.port.RawInputScalingAccess;

/** Raw mouse input through the game's ports; either port may be missing. */
public final class RawInputModule extends Module {
    private final BoolSetting acceleration = register(new BoolSetting("System Acceleration", false));
    private final RawInputAccess raw;
    private final RawInputScalingAccess scaling;

    public RawInputModule(GameAccess game, RawInputAccess raw, RawInputScalingAccess scaling) {
        super(game, "Raw Input", "Reads mouse motion without the system's pointer acceleration.", Category.PLAYER);
        this.raw = raw;
        this.scaling = scaling;
        acceleration.onChange(() -> { if (isEnabled() && scaling != null) scaling.enable(acceleration.isOn()); });
    }

    @Override protected void onEnable() {
        if (raw != null) raw.enable();
        if (scaling != null) scaling.enable(acceleration.isOn());
    }

    @Override protected void onDisable() {
        if (raw != null) raw.restore();
        if (scaling != null) scaling.restore();
    }
}
