/*
 * Zoom: narrows the view while the Hold Key is down, by the chosen factor, which the scroll wheel
 * raises or lowers while zooming; optionally eased in and out and with the mouse slowed to match.
 * On the modern releases the adapter's CameraZoomAccess asks the module's policy for each frame's
 * angle, the mouse sensitivity and whether a scroll is used; the key is read each tick through the
 * game's InputBackend while the port reports a player to zoom. Disabling withdraws the policy.
 */
package neutron.core.module.mods.zoom;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.spi.InputBackend;
import neutron.spi.port.CameraZoomAccess;

public final class ZoomModule extends Module {
    private final KeybindSetting hold = register(new KeybindSetting("Hold Key", 46, true));
    private final NumberSetting factor = register(new NumberSetting("Factor", 1.5, 10, 0.5, 4));
    private final BoolSetting scroll = register(new BoolSetting("Scroll", true));
    private final BoolSetting smooth = register(new BoolSetting("Smooth", true));
    private final BoolSetting sensitivity = register(new BoolSetting("Reduce Sensitivity", true));
    private final CameraZoomAccess zoom;
    private final InputBackend input;
    private final Policy policy = new Policy();

    public ZoomModule(GameAccess game) {
        super(game, "Zoom", "Zoom in while holding a key.", Category.RENDER);
        zoom = game.feature(CameraZoomAccess.class).orElseThrow();
        input = game.feature(InputBackend.class).orElse(null);
    }

    @Override protected void onEnable() { zoom.setPolicy(policy); }

    @Override protected void onDisable() { zoom.setPolicy(null); }

    @Override public void onTick() {
        policy.held = input != null && input.down(hold.get()) && zoom.inputContext() != null;
    }

    /** The zoom as the port asks for it; current eases toward the held factor when Smooth is on. */
    private final class Policy implements CameraZoomAccess.Policy {
        volatile boolean held;
        /** Scroll steps' multiplier on the factor, and the zoom drawn at the last frame. */
        private double scrolled = 1, current = 1;
        private long last;

        private double target() {
            return held ? Math.max(1, Math.min(50, factor.getDouble() * scrolled)) : 1;
        }

        @Override public double worldDegrees(double degrees, long frame, long nanos) {
            double target = target();
            // Each frame closes the share of the gap that its time is of a tenth of a second.
            double step = last == 0 ? 1 : Math.min(1, (nanos - last) / 100_000_000.0);
            last = nanos;
            current = smooth.isOn() ? current + (target - current) * step : target;
            return degrees / current;
        }

        @Override public double sensitivity(double value) {
            return sensitivity.isOn() ? value / current : value;
        }

        @Override public boolean consumeVertical(double delta) {
            if (!held || !scroll.isOn() || delta == 0) return false;
            scrolled = Math.max(0.25, Math.min(4, scrolled * (delta > 0 ? 1.25 : 0.8)));
            return true;
        }

        @Override public void reset() {
            held = false;
            scrolled = 1;
            current = 1;
            last = 0;
        }
    }
}
