/*
 * Freelook: while the key is held, the mouse turns the camera around the player instead of the
 * player, optionally from the front. On the modern releases the module starts an orbit on the
 * adapter's OrbitCameraAccess at the player's own yaw and pitch and routes mouse turns into it;
 * letting go of the key, or disabling, ends the orbit and gives the mouse back.
 */
package neutron.core.module.mods.freelook;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.KeybindSetting;
import neutron.spi.InputBackend;
import neutron.spi.port.OrbitCameraAccess;

public final class FreelookModule extends Module {
    private final KeybindSetting key = register(new KeybindSetting("Key", 56, true));
    private final BoolSetting front = register(new BoolSetting("Front View", false));
    private final BoolSetting invert = register(new BoolSetting("Invert Pitch", false));
    private final OrbitCameraAccess camera;
    private final InputBackend input;
    /** The session the running orbit belongs to; null while none runs. */
    private Object session;
    private float yaw, pitch;

    public FreelookModule(GameAccess game) {
        super(game, "Freelook", "Look around without turning your player while holding a key.", Category.PLAYER);
        camera = game.feature(OrbitCameraAccess.class).orElseThrow();
        input = game.feature(InputBackend.class).orElse(null);
    }

    @Override public void onTick() {
        boolean held = input != null && key.get() != 0 && input.down(key.get());
        if (session != null && (!held || camera.focusedSession() != session)) stop();
        else if (session == null && held && (session = camera.availableSession()) != null) {
            yaw = camera.playerYaw();
            pitch = camera.playerPitch();
            camera.setOrbit(yaw, pitch, front.isOn());
            camera.setTurnHandler((dYaw, dPitch) -> {
                yaw += dYaw;
                pitch = Math.max(-90, Math.min(90, pitch + (invert.isOn() ? -dPitch : dPitch)));
                camera.setOrbit(yaw, pitch, front.isOn());
                return true;
            });
        }
    }

    @Override protected void onDisable() {
        if (session != null) stop();
    }

    private void stop() {
        session = null;
        camera.setTurnHandler(null);
        camera.clearOrbit();
    }
}
