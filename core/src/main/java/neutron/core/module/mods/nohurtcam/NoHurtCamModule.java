/*
 * No Hurt Cam: keeps the camera from tilting when the player takes damage. On the modern releases
 * the adapter's DamageTiltAccess zeroes the tilt while the module is on.
 */
package neutron.core.module.mods.nohurtcam;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.spi.port.DamageTiltAccess;

public final class NoHurtCamModule extends Module {
    private final DamageTiltAccess tilt;

    public NoHurtCamModule(GameAccess game) {
        super(game, "No Hurt Cam", "Stop the camera shaking when you take damage.", Category.RENDER);
        tilt = game.feature(DamageTiltAccess.class).orElseThrow();
    }

    @Override protected void onEnable() { tilt.suppressDamageTilt(true); }

    @Override protected void onDisable() { tilt.suppressDamageTilt(false); }
}
